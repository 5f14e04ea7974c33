/*
 * Plays a group of tracks with ids 0..mSum-1 through SoundStreamAudioPlayer instances kept in a
 * map. Track 0 is the reference for the play state, the position, the duration and end-of-track
 * events. Each volume change combines the per-track level, the pan factors and the on/off state
 * into left and right gains. Seeking and playing post delayed work on a Handler, which then calls
 * syncPlaybackHead to delay any track that is ahead. Every track must be added with addMusic
 * before the bulk loops run, because they fetch each id from 0 to mSum-1.
 */
package com.milador.musicplayalong.music;

import android.content.Context;
import android.os.Handler;

import com.brilatra.soundtouchandroid.OnProgressChangedListener;
import com.brilatra.soundtouchandroid.SoundStreamAudioPlayer;

import java.io.IOException;
import java.util.HashMap;

public class SoundTouchSoundManager implements SoundManager {
	private static final String TAG = "SoundTouchSoundManager"; 
	
	private Context mContext;
	private HashMap<Integer, SoundStreamAudioPlayer> mPlayerMap;
	private OnCompletionListener mCompleteListener;
	/**
	 * Number of tracks; it sets the size of the per-track arrays and the bounds of every loop.
	 */
	private int mSum;
	private boolean mRepeat;
	private float mTempo, mPitch;
	float[] pRight;
	float[] pLeft;
	float[] volume;
	int[] state;
	private Handler mHandler;
	/**
	 * Last position read from track 0 and the wall-clock time at which it changed; a time of 0
	 * means there is no reference yet.
	 */
	private long mLastCurrent;
	private long mLastCurrentTime;
	int mAudioProcessorType;

	/**
	 * This listener is attached only to track 0, so the end of track 0 is reported as the end of
	 * all playback.
	 */
	private OnProgressChangedListener mProgressChangedListener = new OnProgressChangedListener() {
		
		@Override
		public void onProgressChanged(int track, double currentPercentage,
				long position) {
		}
		
		@Override
		public void onTrackEnd(int track) {
			mCompleteListener.onCompletion(SoundTouchSoundManager.this);
		}
		
		@Override
		public void onExceptionThrown(String string) {
		}
	}; 
	
	public SoundTouchSoundManager(Context c, int sum, int audioProcessorType) {
		mContext = c;
		mSum = sum;
		mAudioProcessorType = audioProcessorType;
		init();
	}
	
	private void init(){
		mPlayerMap = new HashMap<Integer, SoundStreamAudioPlayer>();
		mTempo = 1.f;
		mPitch = 0.f;
		pRight = new float[mSum];
		pLeft = new float[mSum];
		volume = new float[mSum];
		
		// All tracks start switched on, so updateVolume multiplies their gains by 1.
		state = new int[mSum];
		for (int i = 0; i < mSum; i++) {
			state[i] = 1;
		}
		
		// Posted runnables run on the looper of the thread that built this manager.
		mHandler = new Handler();

	}
	
	@Override
	public boolean isProcessorEnabled() {
		return mPlayerMap.get(0).isProcessorEnabled();
	}
	
	@Override
	public void addMusic(int id, String filePath) {
		try {
			// New players take the current tempo and transpose, so settings made before addMusic
			// still apply.
			SoundStreamAudioPlayer player = new SoundStreamAudioPlayer(id, filePath, mTempo, mPitch, mAudioProcessorType);
			new Thread(player).start();
			// The player runs on its own thread and is started and then paused right away, so it
			// waits in the paused state.
			player.start();
			player.pause();
			if (id == 0) {
				player.setOnProgressChangedListener(mProgressChangedListener);
			}
			mPlayerMap.put(id, player);
		} catch (IOException e) {
			e.printStackTrace();
			// The IOException is rethrown unchecked, with the track id and file path added to the
			// message.
			throw new RuntimeException("Cannot open track " + id + ": " + filePath, e);
		}
	}

	@Override
	public void setA4ReferenceInHz(int id, int freq) {
		SoundStreamAudioPlayer player = mPlayerMap.get(id);
		player.setA4ReferenceInHz(freq);
	}
	
	@Override
	public void setTune(int id, int freq) {
		SoundStreamAudioPlayer player = mPlayerMap.get(id);
		player.setA4InHz(freq);
		updatePlayerPitch(id);
	}
	
	@Override
	public int getTune(int id) {
		SoundStreamAudioPlayer player = mPlayerMap.get(id);
		return player.getA4inHz();
	}

	@Override
	public void initSound() {
	}

	@Override
	public void setMusicVolume(int id, float v) {
		volume[id] = v;
		updateVolume(id);
	}

	@Override
	public void setPanport(int id, float v) {
		// The side away from the pan direction is reduced. For example, v = 0.25 gives left 0.75
		// and right 1, and v = -0.25 gives left 1 and right 0.75.
		if (v > 0) {
			pRight[id] = 1.f;
			pLeft[id] = 1.f - v;
		} else if (v < 0) {
			pLeft[id] = 1.f;
			pRight[id] = 1.f + v;
		} else {
			pLeft[id] = 1.f;
			pRight[id] = 1.f;
		}
		updateVolume(id);
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
		this.mCompleteListener = onCompletionListener;
	}
	
	@Override
	public boolean isLooping() {
		return mRepeat;
	}

	@Override
	public boolean isPlaying() {
		return mPlayerMap.get(0).isPlaying();
	}

	@Override
	public void seekToAllMusic(final int time) {
		// While playing, all tracks are paused first; 100 ms later they are seeked, restarted and
		// then synced after another 200 ms. When stopped, the seek happens at once.
		boolean play = isPlaying();
		if (play) {
			for (int i = 0; i < mSum; i++) {
				SoundStreamAudioPlayer player = mPlayerMap.get(i);
				player.pause();
			}
			
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < mSum; i++) {
						mPlayerMap.get(i).seekTo(time*1000);
					}
					
					for (int i = 0; i < mSum; i++) {
						SoundStreamAudioPlayer player = mPlayerMap.get(i);
						player.start();
					}
					
					mLastCurrent = mPlayerMap.get(0).getCurrent();
					// With the reference time cleared, getCurrent returns mLastCurrent until track
					// 0 reports a new position.
					mLastCurrentTime = 0;
					
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							syncPlaybackHead();
						}
					}, 200);
				}
			}, 100);
		} else {
			for (int i = 0; i < mSum; i++) {
				mPlayerMap.get(i).seekTo(time*1000);
			}

			mLastCurrent = mPlayerMap.get(0).getCurrent();
			mLastCurrentTime = 0;
		}
	}
	
	// Delays every player that is ahead of the slowest one so all tracks line up.
	private void syncPlaybackHead() {
		boolean play = isPlaying();
		if (play) {
			long[] position = new long[mSum];
			long min=0;
			for (int i = 0; i < mSum; i++) {
				SoundStreamAudioPlayer player = mPlayerMap.get(i);
				position[i] = player.getPlaybackHeadPosition();
				
				// Index 0 seeds the minimum, so no sentinel value is needed.
				if (i == 0 || position[i] < min){
					min = position[i];
				}
			}
			
			for (int i = 0; i < mSum; i++) {
				// For example, heads at 1000, 1040 and 1010 give offsets of 0, 40 and 10; the
				// track at the minimum is not delayed.
				position[i] = position[i] - min;
			}
			
			for (int i = 0; i < mSum; i++) {
				if (position[i] != 0) {
					SoundStreamAudioPlayer player = mPlayerMap.get(i);
					player.delay(position[i]);
				}
			}
		}
	}

	@Override
	public int getSoundID(int id) {
		SoundStreamAudioPlayer player = mPlayerMap.get(id);
		return player.getSessionId();
	}

	@Override
	public void setMusicVolumeOn(int id) {
		state[id] = 1;
		updateVolume(id);
	}

	@Override
	public void setMusicVolumeOff(int id) {
		state[id] = 0;
		updateVolume(id);
	}

	@Override
	public boolean isMusicVolumeOn(int id) {
		return state[id] == 1 ;
	}

	@Override
	public void setAllMusicOff() {
		for (int i = 0; i < mSum; i++) {
			state[i] = 0;
			updateVolume(i);
		}
	}

	@Override
	public void playAllMusic() {
		for (int i = 0; i < mSum; i++) {
			SoundStreamAudioPlayer player = mPlayerMap.get(i);
			player.start();
		}
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				syncPlaybackHead();
			}
		}, 200);
	}

	@Override
	public void pauseAllMusic() {
		// Track 0's position is read before pausing, and then every track is seeked to it so the
		// paused tracks line up.
		long currentPosition = mPlayerMap.get(0).getCurrent();
		for (int i = 0; i < mSum; i++) {
			SoundStreamAudioPlayer player = mPlayerMap.get(i);
			player.pause();
		}
		seekToAllMusic((int) currentPosition);
	}

	@Override
	public void stopAllMusic() {
		for (int i = 0; i < mSum; i++) {
			SoundStreamAudioPlayer player = mPlayerMap.get(i);
			player.stop();
		}
	}

	@Override
	public void releaseMusic() {
	}

	@Override
	public void setRepeat(boolean b) {
		mRepeat = b;
	}

	@Override
	public int getCurrent() {
		SoundStreamAudioPlayer player = mPlayerMap.get(0);
		long current = player.getCurrent();
		int position=0;
		if (!player.isPlaying()) {
			position = (int) (current);
		} else {
			long now = System.currentTimeMillis();
			if (current != mLastCurrent) {
				mLastCurrent = current;
				mLastCurrentTime = now;
				position = (int) current;
			} else if (mLastCurrentTime == 0) {
				position = (int) mLastCurrent;
			} else {
				// Extrapolate from wall-clock time, scaled by tempo, while the player position is unchanged.
				long diff = (long) (mTempo*(now - mLastCurrentTime));
				// For example, mLastCurrent 5000, 300 ms elapsed and tempo 1.5 give 5000 + 450 =
				// 5450.
				position = (int) (mLastCurrent + diff);
			}
		}
		return position; 
	}
	
	@Override
	public int getDuration() {
		SoundStreamAudioPlayer player = mPlayerMap.get(0);
		long time = player.getDuration();
		// The cast applies to time before the division, so this is integer division; for example,
		// 183500 becomes 183.
		return ((int) time/1000);
	}
	
	@Override
	public float getTempo() {
		return mTempo;
	}
	
	@Override
	public void setTempo(float tempo) {
		// mTempo also scales the extrapolation in getCurrent.
		mTempo = tempo;
		for (int i = 0; i < mSum; i++) {
			SoundStreamAudioPlayer player = mPlayerMap.get(i);
			player.setTempo(tempo);
		}
	}

	@Override
	public int getTranspose() {
		// Transpose is stored as a float but returned truncated toward zero.
		return (int) mPitch;
	}

	@Override
	public void setTranspose(int transpose) {
		mPitch = transpose;
		for (int i = 0; i < mSum; i++) {
			updatePlayerPitch(i);
		}
	}
	
	private void updatePlayerPitch (int i) {
		SoundStreamAudioPlayer player = mPlayerMap.get(i);
		
		// Transpose plus the semitone offset between the tuned A4 and the reference A4.
		double pitch = mPitch + 12d * (Math.log(player.getA4inHz()/(double)player.getA4ReferenceInHz()) / Math.log(2d));
		
		// For example, A4 at 442 Hz against a 440 Hz reference adds about 0.08 semitones, so a
		// transpose of 2 becomes about 2.08.
		player.setPitchSemi((float) pitch);
	}
	
	private void updateVolume(int id) {
		SoundStreamAudioPlayer player = mPlayerMap.get(id);
		// For example, volume 0.8 with pan 0.25 gives left 0.6 and right 0.8. A state of 0 mutes
		// both sides but keeps the volume and pan values for when the track is switched back on.
		player.setVolume(volume[id]*pLeft[id]*state[id], volume[id]*pRight[id]*state[id]);
	}
}
