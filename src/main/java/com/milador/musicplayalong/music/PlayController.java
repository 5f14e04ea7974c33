/*
 * Drives synchronized playback of several audio tracks against a score's beat list and reports
 * progress to one listener. Construction picks a sound manager. A posted setup then loads every
 * track, applies the mixer settings and completion handling, and loads a background image before
 * onReady fires. While playing, a background thread calls update() every 10 ms. update() maps the
 * audio position to an interpolated beat, keeps playback inside the replay range and the active
 * PvPlayer's song range, and passes the result to onUpdate. play() and pause() always change the
 * sound manager and the polling thread together, and stopAndRelease() shuts both down for good.
 */
package com.milador.musicplayalong.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.milador.musicplayalong.commons.SharedPrefManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class PlayController {

    /**
     * onUpdate and onUpdatePvPlayer are also called from update() on the polling thread, so
     * implementations receive calls from more than one thread.
     */
    public interface OnUpdateListener {
        void onReady(PlayController controller);

        void onUpdate(Beat beat);

        void onStop();

        void onUpdateMixer();

        /**
         * replay is the mode flag; the two beats are resolved on the current sheet and are null
         * while no marker has been chosen.
         */
        void onUpdateReplayBeats(boolean replay, Beat startBeat, Beat endBeat);

        /**
         * noScroll is true only when update() moves on to the next player by itself during looping
         * playback.
         */
        void onUpdatePvPlayer(PvPlayer pvPlayer, boolean noScroll);
        
        void onSettingUpdate();
    }

    private static final String TAG = "PlayController";

    /**
     * Sleep in milliseconds between update() calls on the polling thread, so the listener gets at
     * most about 100 position updates per second.
     */
    private static final long PLAY_UPDATE_DELAY = 10;
    
    /**
     * Bound to the looper of the thread that builds the controller; setup, ready callbacks and the
     * delayed rewinds run there.
     */
    private Handler mHandler = new Handler();

    private PlayingRunnable mPlayingThread;

    private MusicInfo mMusicInfo;

    private SoundManager mSoundManager;

    private OnUpdateListener mListener;

    private Bitmap mBackground;

    private boolean mAutoTurnPage;

    /**
     * Set once the first background load completes; onResume does nothing before that.
     */
    private boolean mReady;

    /**
     * Replay mode flag; the range is enforced only while both mStartBeat and mEndBeat are set.
     */
    private boolean mReplay;

    /**
     * Set by stopAndRelease so that later completion callbacks do nothing.
     */
    private boolean mStopAndRelease;

    /**
     * Sheet whose beat list and PvPlayer list are used for every lookup; starts at 1.
     */
    private int mSheetIndex;

    /**
     * Replay markers as chosen by setReplayBeat; the public getters map them onto the current
     * sheet by time.
     */
    private Beat mStartBeat;

    private Beat mEndBeat;

    /**
     * Player whose song range update() enforces; set by playByPvPlayer and replaced by update()
     * during looping playback.
     */
    private PvPlayer mPvPlayer;

    private Context mContext;

    /**
     * When true, leaving the current player's song range jumps back to its start instead of
     * stopping.
     */
    private boolean mRepeatPvPlayer;

    /**
     * Loads all music into the sound manager. Once it's ready, notifies the
     * listener to render UI components.
     */
    public PlayController(Context context, MusicInfo musicInfo, int audioProcessorType, OnUpdateListener listener) {
        mPlayingThread = new PlayingRunnable();
        mContext = context;
        mListener = listener;
        mMusicInfo = musicInfo;
        mSheetIndex = 1;

        // Type 0 selects the MediaPlayer-based manager; any other value selects the SoundTouch
        // manager, which also receives the type.
        if (audioProcessorType == 0) {
            mSoundManager = new MediaPlayerSoundManager(context, musicInfo.getMusic().length);
        } else {
            mSoundManager = new SoundTouchSoundManager(context, musicInfo.getMusic().length, audioProcessorType);            
        }
        // The rest of setup is posted, so nothing is loaded when the constructor returns; onReady
        // marks the end of setup.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Every track is registered and given the piece's pitch reference before initSound
                // prepares them.
                Music[] musics = mMusicInfo.getMusic();
                for (int i = 0; i < musics.length; ++i) {
                    mSoundManager.addMusic(i, musics[i].getMp3File());
                    mSoundManager.setA4ReferenceInHz(i, mMusicInfo.getPitch());
                }

                mSoundManager.initSound();

                // Mixer state comes from the stored music; volume and pan are divided by 100, so a
                // stored 80 becomes 0.8f.
                for (int i = 0; i < musics.length; ++i) {
                    if (musics[i].isOn())
                        mSoundManager.setMusicVolumeOn(i);
                    else
                        mSoundManager.setMusicVolumeOff(i);
                    mSoundManager.setMusicVolume(i, musics[i].getVolume() / 100f);
                    mSoundManager.setPanport(i, musics[i].getPanport() / 100f);
                }

                mSoundManager.setOnCompletionListener(new SoundManager.OnCompletionListener() {

                    @Override
                    public void onCompletion(SoundManager sm) {
                        // Ignored after stopAndRelease, because the tracks are already released.
                        if (!mStopAndRelease) {
                            // In practice mode, completion is handled only while a PvPlayer is
                            // active; with none, nothing happens.
                            if (mMusicInfo.isPractice()) {
                                if (mPvPlayer != null) {
                                    // Repeating a single player takes priority over track looping
                                    // and restarts that player's song.
                                    if (mRepeatPvPlayer) {
                                        Beat beat = mPvPlayer.getSong().getStartBeat();
                                        PlayController.this.seekToByBeat(beat);
                                        PlayController.this.play();
                                    } else if (sm.isLooping()) {
                                        PlayController.this.pause();
                                        Beat beat = mMusicInfo.getFirstBeat(getSheetIndex());
                                        PlayController.this.seekToByBeat(beat);
                                        PlayController.this.play();
                                    } else {
                                        mSoundManager.pauseAllMusic();
                                        pauseThread();
                                        
                                        PvPlayer currentPvPlayer = getPvPlayerByBeat(getPlayingBeat());
                                        
                                        updateAllPvPlayersPause(currentPvPlayer);
                                        mListener.onUpdatePvPlayer(currentPvPlayer, false);
                                        
                                        // Rewind to the first beat shortly after completion
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                mSoundManager.seekToAllMusic((int) mMusicInfo.getFirstBeat(getSheetIndex()).getTime());
                                            }
                                        }, 10);
                                    }
                                }
                            } else if (sm.isLooping()) {
                                PlayController.this.pause();
                                Beat beat = mMusicInfo.getFirstBeat(getSheetIndex());
                                PlayController.this.seekToByBeat(beat);
                                PlayController.this.play();
                            } else {
                                pauseThread();
                                mListener.onStop();
                                
                                // Rewind to the first beat shortly after completion
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSoundManager.seekToAllMusic((int) mMusicInfo.getFirstBeat(getSheetIndex()).getTime());                                        
                                    }
                                }, 10);
                                
                            }
                        }
                    }
                });

                SharedPrefManager prefMgr = SharedPrefManager.shared();
                // The auto page flip preference is read here and read again in onResume.
                mAutoTurnPage = prefMgr.isPlayerAutoFlip();

                // mReady and onReady wait for the background image, and only its success callback
                // is overridden, so a failed load leaves the controller not ready.
                loadBackground(new Runnable() {
                    @Override
                    public void run() {
                        mReady = true;
                        mListener.onReady(PlayController.this);
                    }
                });
            }
        });
    }

    public boolean isProcessorEnabled() {
        return mSoundManager.isProcessorEnabled();
    }
    
    /**
     * Pauses the active player if it is playing and always seeks back to its song start; does
     * nothing when no player has been chosen.
     */
    public void resetPvPlayer() {
        if (mPvPlayer != null) {
            if (mPvPlayer.isPlaying()) {
                pause();
                updateAllPvPlayersPause(mPvPlayer);
                mListener.onUpdatePvPlayer(mPvPlayer, false);
            }
            seekToByBeat(mPvPlayer.getSong().getStartBeat());
        }
    }

    /**
     * Returns the first player on the current sheet whose song range holds the beat, falling back
     * to the sheet's first player. The sheet's list must not be empty, since the fallback reads
     * index 0.
     */
    public PvPlayer getPvPlayerByBeat(Beat beat) {
        PvPlayer pvPlayer = null;
        ArrayList<PvPlayer> list = mMusicInfo.getPvPlayerListBySheetIndex(getSheetIndex());
        for (PvPlayer p : list) {
            if (p.contains(beat)) {
                pvPlayer = p;
                break;
            }
        }
        if (pvPlayer == null) {
            pvPlayer = list.get(0);
        }
        return pvPlayer;
    }

    /**
     * Toggles the given player. A playing one is paused. Otherwise playback resumes in place if
     * the current position lies inside its song, or starts from its song start. Disabled players
     * are ignored.
     */
    public void playByPvPlayer(PvPlayer pv) {
        if (!pv.isDisabled()) {
            mPvPlayer = pv;
            
            if (pv.isPlaying()) {
                pause();
                updateAllPvPlayersPause(pv);
                mListener.onUpdatePvPlayer(pv, false);
            } else {
                // Ask if the pv contains the current playing beat
                Beat beat = getPlayingBeat();
                if (!pv.contains(beat)) {
                    seekToByBeat(pv.getSong().getStartBeat());
                }
                
                play();
                updatePvPlayerPlay(pv);
                mListener.onUpdatePvPlayer(pv, false);
            } 
        }
    }
    
    /**
     * Puts every player on the current sheet back into the idle play-button state.
     */
    private void updateAllPvPlayersPause(PvPlayer pvPlayer) {
        ArrayList<PvPlayer> list = mMusicInfo.getPvPlayerListBySheetIndex(getSheetIndex());
        for (PvPlayer p : list) {
            p.setPause();
        }
    }

    /**
     * Disables every player on the sheet, then marks the chosen one as playing. The order matters:
     * the chosen player is in the list too, so disabling it after setPlay would leave it disabled.
     */
    private void updatePvPlayerPlay(PvPlayer pvPlayer) {
        ArrayList<PvPlayer> list = mMusicInfo.getPvPlayerListBySheetIndex(getSheetIndex());
        for (PvPlayer p : list) {
            p.setDisabled();
        }
        pvPlayer.setPlay();
    }

    /**
     * Load the player background image and run the callback once it's loaded.
     */
    private void loadBackground(final Runnable onCompleteRunnable) {
        SharedPrefManager prefMgr = SharedPrefManager.shared();
        String imagePath = prefMgr.getPlayerBackground();
        // ImageLoader loads asynchronously; the success callback hands the runnable back to
        // mHandler's thread.
        ImageLoader.getInstance().loadImage(imagePath, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                mBackground = loadedImage;
                mHandler.post(onCompleteRunnable);
            }
        });
    }

    public Bitmap getBackground() {
        return mBackground;
    }

    /**
     * Reports the tune of track 0 only; setTune writes the same value to every track, so the
     * tracks stay equal when set through here.
     */
    public int getTune() {
        return mSoundManager.getTune(0);
    }

    public void setTune(int tune) {
        for (int i = 0 ; i < mMusicInfo.getMusic().length; ++i) {
            mSoundManager.setTune(i, tune);
        }
        if (mListener != null) {
            mListener.onSettingUpdate();
        }
    }

    public float getTempo() {
        return mSoundManager.getTempo();
    }

    public void setTempo(float tempo) {
        mSoundManager.setTempo(tempo);
        if (mListener != null) {
            mListener.onSettingUpdate();
        }
        
    }

    public int getTranspose() {
        return mSoundManager.getTranspose();
    }

    public void setTranspose(int transpose) {
        mSoundManager.setTranspose(transpose);
        if (mListener != null) {
            mListener.onSettingUpdate();
        }
    }

    /**
     * Rereads the auto-flip preference and the background and repeats onReady, but only after the
     * initial setup has finished.
     */
    public void onResume() {
        if (mReady) {
            SharedPrefManager prefMgr = SharedPrefManager.shared();
            mAutoTurnPage = prefMgr.isPlayerAutoFlip();

            loadBackground(new Runnable() {
                @Override
                public void run() {
                    mListener.onReady(PlayController.this);
                }
            });
        }
    }
    
    /**
     * Page flipping requires playback, the auto-flip preference and non-practice mode. A replay
     * range whose start and end lie on the same page also blocks it, so replaying beats that are
     * all on page 3 never flips.
     */
    public boolean isFlipPage() {
        boolean isReplayOnSamePage = mReplay && mStartBeat != null && mEndBeat != null
                && mStartBeat.getPage() == mEndBeat.getPage();
        return isPlaying() && mAutoTurnPage && !isReplayOnSamePage && !mMusicInfo.isPractice();
    }

    public void onPause() {
        if (isPlaying()) {
            pause();
        }
    }

    private void startThread() {
        mPlayingThread.start();
    }

    private void pauseThread() {
        mPlayingThread.stop();
    }

    /**
     * Runs on the polling thread and from seekToByBeat and setSheetIndex. It finds the
     * interpolated playing beat, pulls playback back into the replay range or the active player's
     * range, and reports the beat unless it returned early.
     */
    private void update() {
        Beat beat = getPlayingBeat();
        if (mReplay && mStartBeat != null && mEndBeat != null) {
            // A position outside the replay range in either direction jumps back to the start and
            // skips onUpdate for this call. For example, with a range of 10000 to 20000 and a
            // position of 20050, playback seeks to 10000.
            if (beat.getTime() < mStartBeat.getTime()) {
                mSoundManager.seekToAllMusic((int)mStartBeat.getTime());
                return;
            }
            else if (beat.getTime() > mEndBeat.getTime()) {
                mSoundManager.seekToAllMusic((int)mStartBeat.getTime());
                return;
            }
        }
        
        // When playback leaves the active player's song range: with repeat it jumps to the song
        // start and still reports; without looping it stops as at a finished track; while looping
        // it moves on to whichever player now holds the position.
        if (mPvPlayer != null && mPvPlayer.isPlaying() && !mPvPlayer.contains(beat)) {
            if (mRepeatPvPlayer) {
                mSoundManager.seekToAllMusic((int) mPvPlayer.getSong().getStartBeat().getTime());
            } else if (!mSoundManager.isLooping()) {
                mSoundManager.pauseAllMusic();
                pauseThread();
                
                updateAllPvPlayersPause(mPvPlayer);
                mListener.onUpdatePvPlayer(mPvPlayer, false);
                
                // Rewind to the start of the song shortly after pausing
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSoundManager.seekToAllMusic((int) mPvPlayer.getSong().getStartBeat().getTime());
                    }
                }, 10);
                return;
            } else {
                mPvPlayer = getPvPlayerByBeat(beat);
                updatePvPlayerPlay(mPvPlayer);
                mListener.onUpdatePvPlayer(mPvPlayer, true);
            }
        }

        mListener.onUpdate(beat);
    }

    public int getSheetIndex() {
        return mSheetIndex;
    }

    /**
     * Changing the sheet refreshes the position and resolves the replay markers against the new
     * sheet's beats.
     */
    public void setSheetIndex(int sheetIndex) {
        mSheetIndex = sheetIndex;

        update();

        mListener.onUpdateReplayBeats(mReplay, getReplayStartBeat(), getReplayEndBeat());
    }

    public int getSessionID(int index) {
        return mSoundManager.getSoundID(index);
    }

    /**
     * The value is divided by 100, so 50 gives 0.5f, matching the scaling used during setup.
     */
    public void setVolume(int index, int value) {
        mSoundManager.setMusicVolume(index, value / 100f);
    }

    public void setPanport(int index, int value) {
        mSoundManager.setPanport(index, value / 100f);
    }

    public void setMusicOn(boolean on, int index) {
        if (on) {
            mSoundManager.setMusicVolumeOn(index);
        } else {
            mSoundManager.setMusicVolumeOff(index);
        }

        mListener.onUpdateMixer();
    }

    public void setAllMusicOff() {
        mSoundManager.setAllMusicOff();

        mListener.onUpdateMixer();
    }

    public boolean isMusicOn(int index) {
        return mSoundManager.isMusicVolumeOn(index);
    }

    /**
     * A second play() while a polling thread is still recorded starts no extra thread.
     */
    public void play() {
        mSoundManager.playAllMusic();
        startThread();
    }

    public void pause() {
        pauseThread();
        mSoundManager.pauseAllMusic();
    }

    public boolean isPlaying() {
        return mSoundManager.isPlaying();
    }

    /**
     * The polling thread is stopped before the tracks are released, and the flag then silences the
     * completion handler.
     */
    public void stopAndRelease() {
        pauseThread();
        mSoundManager.stopAllMusic();
        mSoundManager.releaseMusic();
        mStopAndRelease = true;
    }
    
    public void setRepeat(boolean enabled) {
        mSoundManager.setRepeat(enabled);
    }

    public void setRepeatPvPlayer(boolean enabled) {
        mRepeatPvPlayer = enabled;
    }
    
    /**
     * The beat time is truncated to int for the seek, and update() then reports the new position
     * right away, even while paused.
     */
    public void seekToByBeat(Beat beat) {
        mSoundManager.seekToAllMusic((int) beat.getTime());
        update();
    }

    /***
     * Replay mode
     */
    public void setReplay(boolean replay) {
        if (mReplay != replay) {
            mReplay = replay;
            if (!mReplay) {
                mStartBeat = null;
                mEndBeat = null;
            }

            mListener.onUpdateReplayBeats(replay, getReplayStartBeat(), getReplayEndBeat());
        }
    }

    public boolean isReplay() {
        return mReplay;
    }

    public Beat getReplayStartBeat() {
        // Maps the stored marker to the beat on the current sheet at or before its time, so the
        // markers follow sheet changes.
        return mStartBeat == null ? null : searchBeatByTime(mStartBeat.getTime(), mSheetIndex);
    }

    public Beat getReplayEndBeat() {
        return mEndBeat == null ? null : searchBeatByTime(mEndBeat.getTime(), mSheetIndex);
    }

    /**
     * Linear scan for the last beat at or before the given time, starting at index 1, so index 0
     * is never returned. It returns null if beat 1 is already later than the time or the sheet has
     * fewer than two beats. For example, times 0, 1000, 2000 and a time of 1500 give the beat at
     * 1000.
     */
    private Beat searchBeatByTime(float time, int sheetIndex) {
        ArrayList<Beat> beats = mMusicInfo.getBeats(sheetIndex);
        int start = 1;
        Beat beat = null;
        for (int i = start; i < beats.size(); ++i) {
            Beat nextBeat = beats.get(i);
            if (nextBeat.getTime() > time) {
                break;
            }
            beat = nextBeat;
        }

        return beat;
    }

    /**
     * Turns the audio position into a beat whose x is interpolated across the current beat's
     * width. The scan finds the last beat at or before the position and the first one after it.
     * Past the last beat, a synthetic next beat is used, placed at the right edge and timed at the
     * track duration.
     */
    public Beat getPlayingBeat() {
        int current = mSoundManager.getCurrent();

        ArrayList<Beat> beats = mMusicInfo.getBeats(mSheetIndex);
        Beat beat = null;
        Beat nextBeat = null;
        for (int i = 0; i < beats.size(); ++i) {
            nextBeat = beats.get(i);
            if (nextBeat.getTime() > current) {
                break;
            }
            beat = nextBeat;
        }

        // If the position is before every beat, the sheet's first beat is used as the current
        // beat.
        if (beat == null)
            beat = mMusicInfo.getFirstBeat(mSheetIndex);

        if (nextBeat == beat) {
            nextBeat = new Beat(beat);
            nextBeat.setX(beat.getX() + beat.getWidth());
            nextBeat.setWidth(0);
            nextBeat.setTime(mSoundManager.getDuration());
        }

        // Example: a beat at x 100, width 40 and time 2000, with the next beat at 3000 and the
        // position at 2500, gives x = 100 + 40 * 500 / 1000 = 120.
        float x = beat.getX() + beat.getWidth() * (current - beat.getTime())
                / (nextBeat.getTime() - beat.getTime());

        // A new Beat built from the found one carries the interpolated x, the width covered so far
        // (20 in the example above) and the current time.
        Beat playingBeat = new Beat(beat);
        playingBeat.setX(x);
        playingBeat.setWidth(x - beat.getX());
        playingBeat.setTime(current);

        return playingBeat;
    }

    /**
     * Two taps define the replay range. The first sets the start and seeks there. A later tap sets
     * or replaces the end, a tap at the start time clears both markers, and an earlier tap is
     * ignored.
     */
    public void setReplayBeat(Beat beat) {
        if (mStartBeat == null) {
            mStartBeat = beat;
            seekToByBeat(beat);
            mListener.onUpdate(beat);

            mListener.onUpdateReplayBeats(mReplay, getReplayStartBeat(), getReplayEndBeat());
        } else {
            if (beat.getTime() < mStartBeat.getTime()) {
                return;
            } else if (beat.getTime() == mStartBeat.getTime()) {
                mStartBeat = null;
                mEndBeat = null;

                mListener.onUpdateReplayBeats(mReplay, getReplayStartBeat(), getReplayEndBeat());
            } else {
                mEndBeat = beat;

                mListener.onUpdateReplayBeats(mReplay, getReplayStartBeat(), getReplayEndBeat());
            }
        }
    }

    /**
     * start() creates a thread only when none is recorded, stop() interrupts it, and run() clears
     * the reference when it exits.
     */
    public class PlayingRunnable implements Runnable {
        Thread backgroundThread;

        public void start() {
            if (backgroundThread == null) {
                backgroundThread = new Thread(this);
                backgroundThread.start();
            }
        }

        public void stop() {
            if (backgroundThread != null) {
                backgroundThread.interrupt();
            }
        }

        @Override
        public void run() {
            try {
                Log.i(TAG, "Thread starting.");
                // Interruption ends the loop either at this check or by making sleep throw
                // InterruptedException, which the catch turns into a normal exit.
                while (!Thread.interrupted()) {
                    PlayController.this.update();
                    Thread.sleep(PLAY_UPDATE_DELAY);
                }
                Log.i(TAG, "Thread stopping.");
            } catch (Exception e) {
                Log.i(TAG, "Thread shutting down as it was requested to stop.");
            } finally {
                backgroundThread = null;
            }
        }
    }
}
