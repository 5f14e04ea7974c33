/*
 * Contract for playing several music tracks at once. Volume, mute, tune and pan are set per track
 * by index, while play, pause, seek, repeat, transposition and tempo apply to all tracks together.
 * The end of playback is reported through OnCompletionListener.
 */
package com.milador.musicplayalong.player;

public interface SoundManager {
    long PLAY_TIME_NOT_SET = -1;
    boolean initSound();
    void releaseMusic();

    void setAudioDeviceDelay(long delay);
    boolean isProcessorEnabled();

    void setAllMusicOff();
    void playAllMusic();
    void pauseAllMusic();
    boolean isPlaying();

    void setOnCompletionListener(OnCompletionListener listener);
    void setRepeat(boolean isForever);
    boolean isRepeat();
    boolean isLooping();
    void seekToAllMusic(int position);
    /**
     * Takes a position together with the play range bounds, unlike seekToAllMusic, which takes
     * only a position.
     */
    void seekPlayTimeTo(long position, long playFrom, long playTill);
    void setPlayTimeAB(long timeA, long timeB);

    void setMusicVolume(int index, float volume);
    float getMusicVolume(int index);
    void setMusicVolumeOn(int index);
    void setMusicVolumeOff(int index);
    boolean isMusicVolumeOn(int index);
    void setTune(int index, int tune);
    int getSoundID(int index);

    void setTranspose(int halfPitch);
    int getTranspose();
    void setTempo(float percentage);
    float getTempo();
    void setPanport(int index, float panport);
    void stopAllMusic();

    long getDuration();
    long getCurrent();

    int getTune(int pid);

    public interface OnCompletionListener
    {
        void onCompletion(SoundManager mp);
    }
}
