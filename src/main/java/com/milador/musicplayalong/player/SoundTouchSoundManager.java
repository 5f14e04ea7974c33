/*
 * Plays a song's tracks together, one SoundTouch stream player per track, each running on its own
 * thread. Track 0 is the reference for playing state, position, duration and end-of-track. Each
 * track's output level combines its volume, pan and on/off state, and its pitch combines the
 * shared transpose with its own A4 tuning. Starting and seeking are followed by a delayed step
 * that holds back tracks running ahead so all stay aligned; initSound must succeed before other
 * calls, as most read players from the map.
 */
package com.milador.musicplayalong.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.brilatra.soundtouchandroid.SoundStreamAudioPlayer;
import com.milador.musicplayalong.common.appmodel.entity3.MusicMp3V3;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class SoundTouchSoundManager implements SoundManager {
    private static final String TAG = "SoundTouchSoundManager";

    private Context mContext;

    private OnCompletionListener mCompleteListener;

    /**
     * Keyed by track index 0 to mSum-1; a track whose player failed to open has no entry.
     */
    private HashMap<Integer, SoundStreamAudioPlayer> mPlayerMap;

    private MusicInfo mMusicInfo;

    private float mTempo;

    private float mPitch;

    /**
     * Track count, taken once from the music list; all per-track arrays are this size.
     */
    private int mSum;

    private boolean mRepeat;

    private Handler mHandler;

    /**
     * Last position reported by track 0 and the wall-clock time it was seen; a time of 0 means
     * extrapolation is not yet allowed.
     */
    private long mLastCurrent;
    private long mLastCurrentTime;
    
    public SoundTouchSoundManager(Context context, MusicInfo music) {
        mContext = context;
        mMusicInfo = music;
    	mSum = mMusicInfo.getMusic().size();
        mPlayerMap = new HashMap<Integer, SoundStreamAudioPlayer>();
        mTempo = 1;
        mPitch = 0;

        // Pan factors start at 0, so a track is silent until setPanport runs; initSound calls it
        // last for each track.
        pRight = new float[mSum];
        pLeft = new float[mSum];
        volume = new float[mSum];
        state = new int[mSum];
        for (int id = 0; id < mSum; id++) {
        	state[id] = 1;
        }
        
        mHandler = new Handler();
    }
    
    @Override
    public void setPlayTimeAB(long timeA, long timeB) {
    	
    }

    @Override
    public boolean initSound() {
    	List<MusicMp3V3> mp3List = mMusicInfo.getMusic();
        for (int id = 0; id < mSum; id++) {
        	
        	// Paths are stored URI-encoded and decoded before opening.
        	String encodeMp3File = mp3List.get(id).getMp3File();
        	String mp3File = Uri.decode(encodeMp3File);
            addMusic(id, mp3File);
            // addMusic swallows an IOException, so a missing entry is the only failure sign; setup
            // stops at the first such track.
            if (mPlayerMap.get(id) == null) {
                return false;
            }
            mPlayerMap.get(id).setA4ReferenceInHz(mMusicInfo.getPitch());

            MusicMp3V3 mp3 = mp3List.get(id);
            if (mp3.isOn()) {
                setMusicVolumeOn(id);
            } else {
                setMusicVolumeOff(id);
            }

            // Volume and pan are given in percent: volume 80 becomes 0.8, pan -50 becomes -0.5.
            setMusicVolume(id, mp3.getVolume() / 100f);
            setPanport(id, mp3.getPanport() / 100f);
        }
        return true;
    }

    /**
     * The SoundTouch players have no output latency to make up for.
     */
    @Override
    public void setAudioDeviceDelay(long delay) {
    }

    @Override
    public boolean isProcessorEnabled() {
        return mPlayerMap.get(0).isProcessorEnabled();
    }

    public void addMusic(int id, String mp3) {
        try {
            // The player starts on its thread with the current tempo and pitch, so tracks added
            // later match earlier ones.
            SoundStreamAudioPlayer player = new SoundStreamAudioPlayer(id, mp3, mTempo, mPitch);
            Thread thread = new Thread(player);
            thread.start();
            
            // Only track 0 reports progress, so the completion listener fires once per song, from
            // track 0's end; setOnCompletionListener must have run by then.
            if (id == 0) {
                player.setOnProgressChangedListener(mProgressChangedListener);
            }
            	
            mPlayerMap.put(id, player);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setTune(int id, int freq) {
        // Retuning changes the track's semitone offset, so pitch is recomputed.
        mPlayerMap.get(id).setA4InHz(freq);
        updatePlayerPitch(id);
    }

    @Override
    public int getTune(int id) {
        return mPlayerMap.get(id).getA4inHz();
    }

    /**
     * Per-track volume, left and right pan factors, and on/off state (1 or 0) used as a
     * multiplier.
     */
    float[] pRight;
    float[] pLeft;
    float[] volume;
    int[] state;
    
    @Override
    public void setMusicVolume(int id, float volume) {
    	this.volume[id] = volume;
    	updateVolume(id);
    }

    @Override
    public float getMusicVolume(int sound) {
        return volume[sound];
    }
    
    private void updateVolume(int id) {
        SoundStreamAudioPlayer player = mPlayerMap.get(id);
        // Each channel is volume times its pan factor times state. Example: volume 0.8, pan -0.5,
        // on gives left 0.8 and right 0.4; state 0 gives silence while keeping volume and pan for
        // later.
        float vLeft = this.volume[id] * this.pLeft[id] * this.state[id];
        float vRight = this.volume[id] * this.pRight[id] * this.state[id];
        player.setVolume(vLeft, vRight);
    }

    @Override
    public void setPanport(int id, float d) {
        // Positive pan lowers the left side, negative lowers the right; the other side stays 1.
        // Example: 0.25 gives left 0.75, right 1.
        if (d > 0) {
            pRight[id] = 1;
            pLeft[id] = 1 - d;
        } else if (d < 0) {
            pLeft[id] = 1;
            pRight[id] = 1 + d;
        } else {
            pLeft[id] = 1;
            pRight[id] = 1;
        }
        
        updateVolume(id);
    }
    
    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mCompleteListener = listener;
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
    	// While playing, all tracks are paused first, then after 100 ms seeked and restarted
    	// together, and 200 ms later realigned by syncPlaybackHead.
    	final boolean isPlaying = isPlaying();
    	
    	if (isPlaying) {
	        for (int id = 0; id < mSum; id++) {
	        	SoundStreamAudioPlayer player = mPlayerMap.get(id);
	        	player.pause();
	        }
    	
	    	mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
			        for (int id = 0; id < mSum; id++) {
			        	SoundStreamAudioPlayer player = mPlayerMap.get(id);
		        		// The player receives the time times 1000, the same factor getDuration
		        		// divides out.
		        		player.seekTo(time * 1000);
			        }
			        
	    	        for (int id = 0; id < mSum; id++) {
	    	        	SoundStreamAudioPlayer player = mPlayerMap.get(id);
	    	        	player.start();
	    	        }
			        
			        // Resetting the baseline stops getCurrent extrapolating from a pre-seek
			        // position.
			        mLastCurrent = mPlayerMap.get(0).getCurrent();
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
	        // When stopped, tracks are seeked at once and stay paused.
	        for (int id = 0; id < mSum; id++) {
	            mPlayerMap.get(id).seekTo(time * 1000);
	        }
	
	        mLastCurrent = mPlayerMap.get(0).getCurrent();
	        mLastCurrentTime = 0;
        }
    }
    
    @Override
    public void seekPlayTimeTo(long timeA, long timeB, long t) {
    	
    }
    
    // Delays every player that is ahead of the slowest one so all tracks line up
    private void syncPlaybackHead() {
    	// Nothing to align when track 0 is not playing.
    	if (!mPlayerMap.get(0).isPlaying()) return;

    	long[] playHead = new long[mSum]; 
		long baseTime = 0;
		// baseTime ends as the smallest playback head, the track furthest behind.
		for (int id = 0; id < mSum; id++) {
        	SoundStreamAudioPlayer player = mPlayerMap.get(id);
        	playHead[id] = player.getPlaybackHeadPosition();
        	
    		if (id == 0 || playHead[id] < baseTime) 
    			baseTime = playHead[id];
        }
		// Each head becomes its lead over that track. Example: heads 1000, 1040, 1010 give leads
		// 0, 40, 10, so tracks 1 and 2 are delayed by 40 and 10.
		for (int id = 0; id < mSum; id++) {
			playHead[id] -= baseTime;
		}
		
		for (int id = 0; id < mSum; id++) {
			if (playHead[id] == 0) continue;
			
        	SoundStreamAudioPlayer player = mPlayerMap.get(id);
			player.delay(playHead[id]);
		}
    }

    @Override
    public int getSoundID(int id) {
        return mPlayerMap.get(id).getSessionId();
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
        return state[id] == 1; 
    }

    @Override
    public void setAllMusicOff() {
        // Only state changes, so volume and pan survive and setMusicVolumeOn restores each track's
        // level.
        for (int id = 0; id < mSum; id++) {
            state[id] = 0;
            updateVolume(id);
        }
    }

    @Override
    public void playAllMusic() {
        for (int sound = 0; sound < mSum; sound++) {
            SoundStreamAudioPlayer player = mPlayerMap.get(sound);
            player.start();
        }
        // Tracks started one after another drift apart; the 200 ms wait lets them run before heads
        // are compared.
        mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				syncPlaybackHead();
			}
		}, 200);
    }

    @Override
    public void pauseAllMusic() {
        // Position is read before pausing; since the players are then paused, seekToAllMusic takes
        // its immediate branch and puts every track on track 0's position.
        long position = mPlayerMap.get(0).getCurrent();

        for (int sound = 0; sound < mSum; sound++) {
            SoundStreamAudioPlayer player = mPlayerMap.get(sound);
            player.pause();
        }
        
        seekToAllMusic((int)position);
    }

    @Override
    public void stopAllMusic() {
        for (int sound = 0; sound < mSum; sound++) {
            SoundStreamAudioPlayer player = mPlayerMap.get(sound);
            player.stop();
        }
    }

    @Override
    public void releaseMusic() {

    }

    @Override
    public void setRepeat(boolean repeat) {
        mRepeat = repeat;
    }

    @Override
    public boolean isRepeat() {
        return mRepeat;
    }

    @Override
    public long getCurrent() {
    	SoundStreamAudioPlayer player = mPlayerMap.get(0);
        long newCurrent = player.getCurrent();
        
        // A paused player's position is returned as reported.
        if (!player.isPlaying()) {
        	return (int)newCurrent;
        }
        
        long currentTime = System.currentTimeMillis();
        
        // A new report refreshes the baseline and its wall-clock time.
        if (newCurrent != mLastCurrent) {
        	mLastCurrent = newCurrent;
        	mLastCurrentTime = currentTime;
        	
        	return (int)newCurrent;
        }
        
        // After a seek no wall-clock time is known yet, so the baseline is returned unchanged.
        if (mLastCurrentTime == 0) {
        	return (int)mLastCurrent;
        }
        
        // Extrapolate from the last reported position while the player has not updated it
        long timePassed = (long)((currentTime - mLastCurrentTime) * mTempo);
        return mLastCurrent + timePassed;
    }

    @Override
    public long getDuration() {
    	return (int)mPlayerMap.get(0).getDuration() / 1000;
    }

    @Override
    public float getTempo() {
        return mTempo;
    }

    @Override
    public void setTempo(float tempo) {
        // mTempo is also used by getCurrent to scale elapsed time.
        mTempo = tempo;
        for (int sound = 0; sound < mSum; sound++) {
            SoundStreamAudioPlayer player = mPlayerMap.get(sound);
            player.setTempo(tempo);
        }
    }

    @Override
    public int getTranspose() {
        return (int)mPitch;
    }

    @Override
    public void setTranspose(int pitch) {
        // The transpose applies to every track, added to each one's own tuning offset.
        mPitch = pitch;
        for (int sound = 0; sound < mSum; sound++) {
        	updatePlayerPitch(sound);
        }
    }
    
    private void updatePlayerPitch(int sound) {
        SoundStreamAudioPlayer player = mPlayerMap.get(sound);
        // Semitone offset is 12 times log2 of tuned A4 over reference A4: 880 against 440 gives
        // +12, equal values give 0. The player gets transpose plus this offset.
        double steps = 12 * (Math.log((double) player.getA4inHz() / (double) player.getA4ReferenceInHz()) / Math.log(2));
        player.setPitchSemi((float) (mPitch + steps));
    }
        
    private OnProgressChangedListener mProgressChangedListener = new OnProgressChangedListener() {
		@Override
		public void onProgressChanged(int track, double currentProgress, long positionInMilliSec) {
		}

		@Override
		public void onTrackEnd(int track) {
			mCompleteListener.onCompletion(SoundTouchSoundManager.this);
		}

		@Override
		public void onExceptionThrown(String error) {
			
		}
	};
}
