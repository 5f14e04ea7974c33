/*
 * Plays several audio tracks together, with one Android MediaPlayer per track id, and mixes them
 * by per-track volume, pan and on/off state. Every bulk operation loops over ids 0 to sum-1, so
 * addMusic must have been called for each of those ids first. Player 0 is the reference track:
 * duration, playing state, looping, playback position and completion are all read from it.
 * getCurrent smooths the coarse position MediaPlayer reports by adding wall-clock time since the
 * last change, and pauseAllMusic and seekToAllMusic keep that timing state in step.
 */
package com.milador.musicplayalong.music;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

public class MediaPlayerSoundManager implements SoundManager {
	private static final String TAG = "MediaPlayerSoundManager";
	private Context mContext;
	/**
	 * Keyed by track id; the loops below look up each id from 0 to sum-1 and call into the result
	 * directly.
	 */
	private HashMap<Integer, MediaPlayer> mMediaPlayerMap;
	private AudioManager mAudioManager;
	private int[] musicIndex;
	int sum, nowPosition;
	float[] pLeft, pRight, volume;
	int[] state;
	Date curDate;
	Long Delay;
	int Duration;

	public MediaPlayerSoundManager(Context context, int num) {
		mContext = context;
		sum = num;
		init();
	}

	@Override
	public boolean isProcessorEnabled() {
		return false;
	}
	@Override
	public void setA4ReferenceInHz(int musicId, int A4Ref) {

	}

	@Override
	public void setTune(int musicId, int tune) {

	}

	@Override
	public int getTune(int musicId) {
		return 0;
	}
	private void init() {
		mMediaPlayerMap = new HashMap<Integer, MediaPlayer>();
		pRight = new float[sum];
		pLeft = new float[sum];
		volume = new float[sum];
		state = new int[sum]; // keep the mp3 is on or off
		// Every track starts on, but the pan and volume factors start at 0, so a track stays
		// silent until both setPanport and setMusicVolume have run for it.
		for (int i = 0; i < sum; i++) {
			state[i] = 1;
		}
	}

	@Override
	public void initSound() {
		// Needs every player added first; the duration reported later comes only from track 0.
		seekToAllMusic(0);
		MediaPlayer player = mMediaPlayerMap.get(0);
		Duration = player.getDuration();
	}

	@Override
	public boolean isPlaying() {
		MediaPlayer player = mMediaPlayerMap.get(0);
		return player.isPlaying();

	}

	/**
	 * Interpolation state for getCurrent: the previous and latest positions reported by player 0,
	 * and the wall-clock time of the latest change.
	 */
	private int mBasePosition, mCurrentPosition;
	private long mBasePositionTime;

	@Override
	public void playAllMusic() {
		mBasePositionTime = System.currentTimeMillis();
		for (int i = 0; i < sum; i++) {
			playMusic(i);
		}
	}

	@Override
	public int getCurrent() {
		MediaPlayer mMediaPlayer = mMediaPlayerMap.get(0);
		int current = mMediaPlayer.getCurrentPosition();
		long time = System.currentTimeMillis();
		if (mMediaPlayer.isPlaying()) {
			if (current == mCurrentPosition) {
				long timePass = time - mBasePositionTime;
				int adjustedPosition = mBasePosition + (int) timePass;
				current = Math.min(adjustedPosition, mCurrentPosition);
			} else { // detect change
				mBasePosition = mCurrentPosition;
				mCurrentPosition = current;
				mBasePositionTime = time;
				current = mBasePosition;
			}
		}
		return current;
	}

	private void playMusic(int musicId) {
		MediaPlayer player = mMediaPlayerMap.get(musicId);
		player.start();
	}

	@Override
	public void pauseAllMusic() {
		// Folds the time played since the last change into the base, so the interpolated position
		// does not jump back after a pause.
		long timePass = System.currentTimeMillis() - mBasePositionTime;
		mBasePosition += (int) timePass;
		for (int i = 0; i < sum; i++) {
			pauseMusic(i);
		}
	}

	private void pauseMusic(int musicId) {
		MediaPlayer player = mMediaPlayerMap.get(musicId);
		if (player.isPlaying()) {
			player.pause();
		}
	}

	@Override
	public void seekToAllMusic(int position) {
		mCurrentPosition = position;
		mBasePosition = position;
		for (int i = 0; i < sum; i++) {
			seekTo(i, position);
		}
	}

	private void seekTo(int musicId, int position) {
		MediaPlayer player = mMediaPlayerMap.get(musicId);
		player.seekTo(position);
	}

	@Override
	public void setRepeat(boolean loop) {
		for (int i = 0; i < sum; i++) {
			MediaPlayer player = mMediaPlayerMap.get(i);
			player.setLooping(loop);
		}
	}

	@Override
	public void addMusic(int musicId, String filepath) {
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(filepath);
			player.prepare();
			// for load finished
			player.start();
			player.pause();
		} catch (IOException e) {
			Log.e(TAG,e.toString());
		}
		mMediaPlayerMap.put(musicId, player);
	}

	@Override
	public void setOnCompletionListener(
			final OnCompletionListener onCompletionListener) {
		// Only track 0 gets the listener; its completion is reported as the completion of the
		// whole manager.
		MediaPlayer mMediaPlayer = mMediaPlayerMap.get(0);
		mMediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mMediaPlayer) {
						onCompletionListener
								.onCompletion(MediaPlayerSoundManager.this);
					}
				});
	}

	@Override
	public void stopAllMusic() {
		for (int i = 0; i < sum; i++) {
			stopMusic(i);
		}
	}

	public void stopMusic(int musicid) {
		// An id of -1 is skipped. After stop and reset the player is idle and has to be given a
		// data source and prepared again before it can play.
		if (musicid != -1) {
			MediaPlayer player = mMediaPlayerMap.get(musicid);
			player.stop();
			player.reset();
		}
	}
	
	@Override
	public void releaseMusic() {
		for (int i = 0; i < sum; i++) {
			MediaPlayer player = mMediaPlayerMap.get(i);
			if(player.isPlaying()){
				player.stop();
			}
			// Released players stay in the map but can't be used again; playback needs new
			// addMusic calls.
			player.release();
			
		}
	}

	private void MusicVolume(int id) {
		// Each channel's gain is volume × pan factor × state: volume 0.8 with pan 0.3 gives left
		// 0.8×0.7 = 0.56 and right 0.8, and state 0 makes both 0.
		MediaPlayer player = mMediaPlayerMap.get(id);
		player.setVolume(volume[id] * pLeft[id] * state[id], volume[id]
				* pRight[id] * state[id]);
	}

	@Override
	public void setMusicVolumeOff(int musicIndex) {
		state[musicIndex] = 0;
		MusicVolume(musicIndex);
	}

	@Override
	public void setMusicVolumeOn(int musicIndex) {
		state[musicIndex] = 1;
		MusicVolume(musicIndex);
	}

	// VolumeLevel range:0~1
	@Override
	public void setMusicVolume(int musicIndex, float VolumeLevel) {
		volume[musicIndex] = VolumeLevel;

		MusicVolume(musicIndex);
	}

	@Override
	public void setPanport(int musicIndex, float panport) {
		// A positive pan lowers only the left side, so 0.3 gives left 0.7 and right 1; 0 sets both
		// sides to full.
		if (panport > 0) {
			pRight[musicIndex] = 1;
			pLeft[musicIndex] = 1 - panport;
		} else if (panport < 0) {
			pLeft[musicIndex] = 1;
			pRight[musicIndex] = 1 + panport; // 1+(-0.5);->0.5
		} else {
			pLeft[musicIndex] = 1;
			pRight[musicIndex] = 1;
		}

		MusicVolume(musicIndex);
	}

	@Override
	public int getSoundID(int musicIndex) {
		// Returns the player's audio session id.
		MediaPlayer player = mMediaPlayerMap.get(musicIndex);
		Log.d(TAG,"" + player.getAudioSessionId());
		return player.getAudioSessionId();
	}

	@Override
	public int getDuration() {
		return Duration;
	}

	@Override
	public float getTempo() {
		return 1.0f;
	}

	@Override
	public void setTempo(float tempo) {
		
	}

	@Override
	public int getTranspose() {
		return 0;
	}

	@Override
	public void setTranspose(int transpose) {
		
	}

	@Override
	public boolean isLooping() {
		MediaPlayer player = mMediaPlayerMap.get(0);
		return player.isLooping();
	}

	@Override
	public boolean isMusicVolumeOn(int index) {
		return false;
	}

	@Override
	public void setAllMusicOff() {
		
	}
}
