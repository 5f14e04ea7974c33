/*
 * Contract for playing several tracks together, each addressed by an int id. The tracks are
 * played, paused, stopped and seeked as one group. Each track has its own volume, pan, on/off
 * state and A4 tuning, while tempo, transpose and the repeat flag apply to all tracks. The end of
 * playback is reported through the nested listener.
 */
package com.milador.musicplayalong.music;

public interface SoundManager {
	public void addMusic(int id, String filePath);
	public void setA4ReferenceInHz(int id, int freq);
	public void setTune(int id, int freq);
	public int getTune(int id);
	public void initSound();
	public void setMusicVolume(int id, float v);
	public void setPanport(int id, float v);
	public void setOnCompletionListener(OnCompletionListener onCompletionListener);
	public boolean isLooping();
	public boolean isPlaying();
	public void seekToAllMusic(int time);
	public int getSoundID(int id);
	public void setMusicVolumeOn(int id);
	public void setMusicVolumeOff(int id);
	public boolean isMusicVolumeOn(int id);
	public void setAllMusicOff();
	public void playAllMusic();
	public void pauseAllMusic();
	public void stopAllMusic();
	public void releaseMusic();
	public void setRepeat(boolean b);
	public int getCurrent();
	public int getDuration();
	public float getTempo();
	public void setTempo(float tempo);
	public int getTranspose();
	public void setTranspose(int transpose);
	public boolean isProcessorEnabled();
	
	/**
	 * Callback that receives the manager whose playback finished.
	 */
	public interface OnCompletionListener {
		public void onCompletion(SoundManager mediaPlayer);
	}

}
