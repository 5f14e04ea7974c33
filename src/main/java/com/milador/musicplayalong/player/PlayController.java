/*
 * Drives playback of one product's score: it loads a MusicInfo through the model, builds a
 * MixerPlayer as the SoundManager, selects a PlayConfig from the current sheet, and turns touches
 * into play, pause, seek or A-B replay actions. Load callbacks are posted through a Handler, so
 * the state swap in updateMusicInfo runs on the thread that built the controller. While playing, a
 * background thread polls the audio position every 10 ms and reports beat changes. onCompletion
 * applies the loop mode, and all state changes reach the caller through OnUpdateListener. Methods
 * that use musicInfo, soundManager or playConfig need the first load to have finished, which
 * onReady signals.
 */
package com.milador.musicplayalong.player;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity3.MissionLog;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.util.MissionUtils;
import com.growingio.android.sdk.agent.VdsAgent;

import java.util.List;

class PlayController implements SoundManager.OnCompletionListener{
    private static final String TAG = "PlayController";

    /**
     * Loop modes. In NONE, playback stops and rewinds at the end. In SINGLE, the loop flag is set
     * on every PlayConfig. In ALL, playback moves on to the next PvPlayer or to the next product.
     */
    static final int LOOP_MODE_NONE = 0;
    static final int LOOP_MODE_SINGLE = 1;
    static final int LOOP_MODE_ALL = 2;

    /**
     * onPlayingBeatUpdate is also called from the background polling thread, not only from the
     * controller's own thread.
     */
    interface OnUpdateListener {
        void onReady(PlayController self);
        void onStatusUpdate();
        void onProductUpdate(int productListIndex);
        void onPlayingBeatUpdate(int productListIndex, Beat playingBeat);
        void onPlay(int productListIndex, Beat playingBeat);
        void onPause(int productListIndex, Beat playingBeat);
        void onStop();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the controller, so
     * posted load results run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * One poller is reused across every play and pause cycle.
     */
    private PlayingRunnable playingThread = new PlayingRunnable();

    private Context context;
    private PlayerModel model;
    private MusicInfo musicInfo;
    private SoundManager soundManager;
    private OnUpdateListener listener;
    private int productListIndex;
    private int loopMode;
    private PlayTone tonePlayer;
    /**
     * A numeric mode code whose track meaning is defined by the switch in updatePlayingMode(int).
     */
    private int playingMode;
    private boolean ready; // true if musicInfo is prepared

    private List<PlayConfig> playConfigList;
    private PlayConfig playConfig;

    private Beat playingBeat; // the beat that is currently playing

    /**
     * This is the user-chosen tempo. The speed ratio sent to the SoundManager is this value
     * divided by the music's own bpm.
     */
    private int bpm;

    private int sheetIndex;
    private boolean stopAndRelease; // true if stopAndRelease() is called

    /**
     * Set by each play(), and saved and cleared either on pause or at the end of a non-PvPlayer
     * pass, so one log is saved at most once.
     */
    private MissionLog playCountMissionLog; // non-null if mission_3 is being timed


    /**
     * Creates a PlayController and prepares it for the given product
     */
    static void createPlayController(Context context, PlayerModel model, final int initProductListIndex, OnUpdateListener listener) {
        // The controller is not returned here. Callers receive it only through listener.onReady
        // once the music has loaded.
        final PlayController controller = new PlayController(context, model, listener);
        controller.prepare(initProductListIndex);
    }

    PlayController(Context context, PlayerModel model, OnUpdateListener listener) {
        this.context = context;
        this.model = model;
        this.listener = listener;
        this.loopMode = LOOP_MODE_NONE;
        this.sheetIndex = 1;
        this.tonePlayer = new PlayTone(0);
    }

    /**
     * Unlike setProduct, this path does not check stopAndRelease, and it reports through onReady
     * instead of onProductUpdate.
     */
    private void prepare(final int initListIndex) {
        model.getMusicInfo(initListIndex, new OnDataReadyListener<MusicInfo>() {
            @Override
            public void onReady(final MusicInfo data) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateMusicInfo(data, initListIndex);
                        ready = true;
                        listener.onReady(PlayController.this);
                    }
                });
            }
        });
    }

    void setProduct(final int productListIndex, final boolean playOnReady) {
        // Clearing ready makes updatePlayingBeat skip polling while the old sound is being swapped
        // out.
        ready = false;
        model.getMusicInfo(productListIndex, new OnDataReadyListener<MusicInfo>() {
            @Override
            public void onReady(final MusicInfo data) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The load can finish after stopAndRelease. Returning here avoids building
                        // and starting a new MixerPlayer on a released controller.
                        if (stopAndRelease) {
                            return;
                        }
                        updateMusicInfo(data, productListIndex);
                        ready = true;
                        listener.onProductUpdate(PlayController.this.productListIndex);
                        // Playback starts only if requested and only if nothing is already
                        // playing, so a load that finishes during playback does not restart it.
                        if (playOnReady && !isPlaying()) {
                            play();
                        }
                    }
                });
            }
        });
    }

    /**
     * The order matters. The old SoundManager is stopped and released before its replacement is
     * built. PlayConfig seeking needs the new soundManager. updateLoop needs the new
     * playConfigList. The playing mode is applied last because it sets track volumes on the new
     * soundManager.
     */
    private void updateMusicInfo(MusicInfo musicInfo, int productListIndex) {
        this.productListIndex = productListIndex;
        this.musicInfo = musicInfo;
        if (this.soundManager != null) {
            this.soundManager.stopAllMusic();
            this.soundManager.releaseMusic();
        }
        this.soundManager = new MixerPlayer(this.musicInfo);
        this.soundManager.initSound();
        this.soundManager.setOnCompletionListener(this);
        // The last beat's length is only known from the decoded audio, so it is filled in after
        // initSound.
        this.musicInfo.updateLastBeatDuration(this.soundManager.getDuration());

        this.bpm = musicInfo.getBpm();

        // The sheet index is kept across products, so a new product opens on the same sheet
        // number.
        this.playConfigList = musicInfo.getPlayConfigList(sheetIndex);
        PlayConfig defaultPlayConfig = playConfigList.get(0); // the to-be-selected PlayConfig is always the first
        updatePlayConfig(defaultPlayConfig, defaultPlayConfig.getStartBeat());

        updateLoop(); // depends on playConfigList
        updatePlayingMode(musicInfo.getDefaultPlayingMode());
    }

    /**
     * The seek always happens, even for the same config. PvPlayer states are refreshed only when
     * the selected config actually changes.
     */
    private void updatePlayConfig(PlayConfig playConfig, Beat playingBeat) {
        playConfig.seek(soundManager, playingBeat);

        if (this.playConfig != playConfig) {
            this.playConfig = playConfig;
            updatePvPlayerStatus();
        }

        if (this.playingBeat != playingBeat) {
            this.playingBeat = playingBeat;
        }
    }

    private void updatePvPlayerStatus() {
        // while playing, the selected PvPlayer plays and the others are disabled; otherwise all are paused
        for (PlayConfig player : playConfigList) {
            if (player instanceof PvPlayer) {
                PvPlayer pvPlayer = (PvPlayer)player;
                // The result depends on whether audio is playing at call time, so callers invoke
                // this after starting or pausing playback.
                if (soundManager.isPlaying()) {
                    if (pvPlayer == playConfig) {
                        pvPlayer.setPlay();
                    } else {
                        pvPlayer.setDisabled();
                    }
                } else {
                    pvPlayer.setPause();
                }
            }
        }
    }

    Beat getPlayingBeat() {
        return playingBeat;
    }

    int getSheetIndex() {
        return sheetIndex;
    }

    /**
     * Switches to another sheet of the score and starts at its first play config.
     */
    void setSheetIndex(int sheetIndex) {
        // Neither the playing mode nor the product changes here. Only onStatusUpdate fires, not
        // onPlayingBeatUpdate, even though playingBeat moves to the new sheet's start.
        this.sheetIndex = sheetIndex;
        this.playConfigList = musicInfo.getPlayConfigList(sheetIndex);
        PlayConfig defaultPlayConfig = playConfigList.get(0);
        updatePlayConfig(defaultPlayConfig, defaultPlayConfig.getStartBeat());
        updateLoop();
        listener.onStatusUpdate();
    }

    int getProductListIndex() {
        return productListIndex;
    }

    boolean isReady() {
        return ready;
    }

    void setNextPlayingMode() {
        // MusicInfo decides which mode follows the current one. The chosen mode is then applied as
        // track volumes.
        updatePlayingMode(musicInfo.getNextPlayingMode(playingMode));
        listener.onStatusUpdate();
    }

    /**
     * calculates the current playing mode based on Music's volumes
     */
    private void updatePlayingMode() {
        // This is the inverse of updatePlayingMode(int): it infers the mode code from which tracks
        // are audible. The conditions are mutually exclusive, so at most one assignment happens.
        // If no combination matches, playingMode keeps its previous value. For example, in
        // non-piano mode with solo on and accompaniment and click off, the mode becomes 5.
        boolean soloOn = isModeSoloOn();
        boolean accOn = isModeAccOn();
        boolean leftHandOn = isModePianoLeftHandOn();
        boolean rightHandOn = isModePianoRightHandOn();
        boolean clickOn = isModeClickOn();

        if (musicInfo.isPianoMode()) {
            if (leftHandOn && rightHandOn && accOn && !clickOn) {
                playingMode = 0;
            }
            if (!leftHandOn && rightHandOn && !accOn && clickOn) {
                playingMode = 3;
            }
            if (leftHandOn && !rightHandOn && !accOn && clickOn) {
                playingMode = 4;
            }
            if (!leftHandOn && !rightHandOn && !accOn && clickOn) {
                playingMode = 6;
            }
            if (!leftHandOn && !rightHandOn && accOn && !clickOn) {
                playingMode = 2;
            }
        } else{
            if (soloOn && accOn && !clickOn) {
                playingMode = 0;
            }
            if (!soloOn && !accOn && clickOn) {
                playingMode = 1;
            }
            if (!soloOn && accOn && !clickOn) {
                playingMode = 2;
            }
            if (soloOn && !accOn && !clickOn) { //한곡모드
                playingMode = 5;
            }
        }
    }


    /**
     * Returns false when the music has no solo track. Otherwise every solo track must be on; one
     * muted solo track makes it false.
     */
    private boolean isModeSoloOn() {
        List<Integer> soloList = musicInfo.findSoloIndexList();
        if (!soloList.isEmpty()) {
            for (int ins : soloList) {
                if (!soundManager.isMusicVolumeOn(ins)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private boolean isModeAccOn() {
        // An index of -1 means the music has no such track, which counts as off.
        int accIndex = musicInfo.findAccIndex();
        return accIndex != -1 && soundManager.isMusicVolumeOn(accIndex);
    }

    private boolean isModeClickOn() {
        int clickIndex = musicInfo.getClickIndex();
        return clickIndex != -1 && soundManager.isMusicVolumeOn(clickIndex);
    }

    private boolean isModePianoLeftHandOn() {
        int index = musicInfo.getPianoLeftHandIndex();
        return index != -1 && soundManager.isMusicVolumeOn(index);
    }

    private boolean isModePianoRightHandOn() {
        int index = musicInfo.getPianoRightHandIndex();
        return index != -1 && soundManager.isMusicVolumeOn(index);
    }

    /**
     * All tracks are muted first, then only the tracks of the chosen mode are turned on. A code
     * not listed for the current mode type leaves every track off. For example, piano mode 4 turns
     * on the left hand and the click.
     */
    private void updatePlayingMode(int playingMode) {
        this.playingMode = playingMode;
        setModeAllOff();
        if (musicInfo.isPianoMode()) {
            switch (this.playingMode) {
                case 0:
                    setModeAccOn();
                    setModePianoLeftHandOn();
                    setModePianoRightHandOn();
                    break;
                case 6:
                    setModeClickOn();
                    break;
                case 2:
                    setModeAccOn();
                    break;
                case 4:
                    setModePianoLeftHandOn();
                    setModeClickOn();
                    break;
                case 3:
                    setModePianoRightHandOn();
                    setModeClickOn();
                    break;
            }
        }else {
            switch (this.playingMode) {
                case 0:
                    setModeSoloOn();
                    setModeAccOn();
                    break;
                case 1:
                    setModeClickOn();
                    break;
                case 2:
                    setModeAccOn();
                    break;
                case 5:
                    setModeSoloOn();
                    break;
            }
        }
    }

    /**
     * Applies the code as given, without checking it against getPlayingModeList.
     */
    void setPlayingMode(int mode) {
        updatePlayingMode(mode);
        listener.onStatusUpdate();
    }

    private void setModeAllOff() {
        soundManager.setAllMusicOff();
    }

    private void setModeSoloOn() {
        List<Integer> soloIndexList = musicInfo.findSoloIndexList();
        for (int index : soloIndexList) {
            soundManager.setMusicVolumeOn(index);
        }
    }

    private void setModeAccOn() {
        int accIndex = musicInfo.findAccIndex();
        if (accIndex != -1) {
            soundManager.setMusicVolumeOn(accIndex);
        }
    }

    private void setModePianoLeftHandOn() {
        int index = musicInfo.getPianoLeftHandIndex();
        if (index != -1) {
            soundManager.setMusicVolumeOn(index);
        }
    }

    private void setModePianoRightHandOn() {
        int index = musicInfo.getPianoRightHandIndex();
        if (index != -1) {
            soundManager.setMusicVolumeOn(index);
        }
    }

    private void setModeClickOn() {
        int index = musicInfo.getClickIndex();
        if (index != -1) {
            soundManager.setMusicVolumeOn(index);
        }
    }

    int getPlayingMode() {
        return playingMode;
    }

    List<Integer> getPlayingModeList() {
        return musicInfo.getModeList();
    }

    /**
     * Gets the product id of the current product
     */
    String getProductId() {
        // The product is looked up in the model on every call, using the current productListIndex.
        return model.getProduct(this.productListIndex).getProductId();
    }

    ProductV3 getProduct() {
        return model.getProduct(this.productListIndex);
    }

    @Override
    public void onCompletion(SoundManager sm) {
        // the current musicInfo has finished playing to the end

        // nothing is done once stopAndRelease() has been called
        if (!stopAndRelease) {
            switch (loopMode) {
                case LOOP_MODE_NONE:
                    // The poller stops first. Because audio has ended, updatePvPlayerStatus then
                    // puts every PvPlayer into the paused state before the config is rewound.
                    pauseThread();
                    updatePvPlayerStatus();

                    listener.onStop();

                    playConfig.reset(soundManager);
                    // The beat is recomputed from the rewound position so the listener sees the
                    // start beat.
                    updatePlayingBeat();
                    listener.onPlayingBeatUpdate(productListIndex, playingBeat);
                    break;
                case LOOP_MODE_ALL:
                    if (playConfig instanceof PvPlayer) {
                        // Wrapping goes to index 1, so index 0 is never reached this way. For
                        // example, with 4 configs and the current one at index 3, nextIndex is 4,
                        // which is greater than 3, so it becomes 1.
                        int nextIndex = playConfigList.indexOf(playConfig) + 1;
                        if (nextIndex > playConfigList.size() - 1) {
                            nextIndex = 1;
                        }
                        PlayConfig nextPlayConfig = playConfigList.get(nextIndex);
                        updatePlayConfig(nextPlayConfig, nextPlayConfig.getStartBeat());

                        // The new config starts before the PvPlayer states are refreshed, so the
                        // refresh sees the audio playing and marks the new config as the one
                        // playing.
                        playConfig.play(soundManager);

                        updatePvPlayerStatus();

                        listener.onStatusUpdate();
                    } else {
                        // Without a PvPlayer, the controller advances to the model's next product,
                        // and setProduct starts it once loaded.
                        pauseThread();
                        int productListIndex = model.getNextProductIndex(PlayController.this.productListIndex);
                        setProduct(productListIndex, true);
                    }
                    break;
                default:
                    break;
            }

            // log music cycle play
            if (! (playConfig instanceof PvPlayer)) {
                if (playCountMissionLog != null) {
                    MissionUtils.saveLog(playCountMissionLog);
                    playCountMissionLog = null;
                }
            }
        }
    }

    MusicInfo getMusicInfo() {
        return musicInfo;
    }

    /**
     * Stops playback and moves back to the start of the current PlayConfig
     */
    void reset() {
        // The config is paused only if audio is playing, but it is rewound in every case.
        if (isPlaying()) {
            pauseThread();
            playConfig.pause(soundManager);
        }
        playConfig.reset(soundManager);

        // The listener hears about the beat only when the rewind actually changed it.
        if (updatePlayingBeat()) {
            listener.onPlayingBeatUpdate(productListIndex, playingBeat);
        }

        listener.onStatusUpdate();
    }


    /**
     * can be used to determine if in repeat playlist mode
     */
    int getLoopMode() {
        return loopMode;
    }

    /**
     * switches to the next loop mode; repeating the playlist is only available in playlist mode
     */
    int toggleLoopMode() {
        // Cycles NONE to SINGLE, then to ALL when the model is in playlist mode or back to NONE
        // otherwise, and finally ALL back to NONE.
        switch (loopMode) {
            case LOOP_MODE_NONE:
                loopMode = LOOP_MODE_SINGLE;
                break;
            case LOOP_MODE_SINGLE:
                if (model.isPlaylistMode()) {
                    loopMode = LOOP_MODE_ALL;
                } else {
                    loopMode = LOOP_MODE_NONE;
                }
                break;
            case LOOP_MODE_ALL:
                loopMode = LOOP_MODE_NONE;
                break;
        }

        updateLoop(); // depends on current loopMode
        listener.onStatusUpdate();

        return loopMode;
    }


    /**
     * Differs from {@link #onTouch(int, PointF)}
     * in that this method is used to abstract from the caller the details
     * about the playconfig that will be used.
     */
    void onPlayButtonTouched() {
        PlayConfig defaultPlayConfig = playConfigList.get(0); // the to-be-selected PlayConfig is always the first
        onPlayButtonTouched(defaultPlayConfig);
    }

    /**
     * A touch is resolved in priority order: a PvPlayer area first, then a beat of the current
     * sheet, and otherwise a plain play/pause toggle.
     */
    void onTouch(int page, PointF point) {
        PlayConfig touchedPlayConfig = getPlayConfigByPoint(page, point);
        if (touchedPlayConfig != null) {
            onPlayButtonTouched(touchedPlayConfig);
        } else {
            Beat touchedBeat = musicInfo.getBeatByPoint(page, point, sheetIndex);
            if (touchedBeat != null) {
                onBeatTouched(touchedBeat);
            } else {
                togglePlayPause();
            }
        }
    }

    private void onPlayButtonTouched(PlayConfig touchPlayConfig) {
        // Touching a different config moves to its start beat before toggling. Touching the active
        // config only toggles, keeping the current position.
        if (playConfig != touchPlayConfig) {
            // make this playerconfig the choosen one to be played
            updatePlayConfig(touchPlayConfig, touchPlayConfig.getStartBeat());
        }

        togglePlayPause();
    }



    private void onBeatTouched(Beat beat) {
        // In replay mode the first touch inside the config sets point A and seeks there. A later
        // beat then sets B and starts playback. Touching A again clears the replay. Touches on
        // beats earlier than A are ignored.
        if (playConfig.isReplay()) {
            if (!playConfig.contains(beat)) {
                Toast toast = Toast.makeText(context, R.string.player_outside_range, Toast.LENGTH_SHORT);
                if (!(toast instanceof Toast)) {
                    toast.show();
                }else {
                    VdsAgent.showToast((Toast) toast);
                }
            } else {
                if (playConfig.getReplayBeatA() == null) {
                    seekTo(beat);
                    playConfig.setReplayBeatA(soundManager, beat);
                    listener.onStatusUpdate();
                } else {
                    // The comparison uses beat times, and touching the same beat as A takes the
                    // clear branch rather than making a zero-length span.
                    if (beat.getTime() >= playConfig.getReplayBeatA().getTime()) {
                        if (beat == playConfig.getReplayBeatA()) {
                            playConfig.clearReplay(soundManager);
                            listener.onStatusUpdate();
                        } else {
                            playConfig.setReplayBeatB(soundManager, beat);
                            if (!isPlaying()) play();
                            listener.onStatusUpdate();
                        }
                    }
                }
            }
        } else {
            // Outside replay mode a beat touch only seeks, and it keeps the current play or pause
            // state.
            seekTo(beat);
        }
    }

    /**
     * Returns null when no config of the current sheet contains the beat.
     */
    private PlayConfig getPlayConfigByBeat(Beat beat) {
        PlayConfig found = null;
        for (PlayConfig playConfig : playConfigList) {
            if (playConfig.contains(beat)) {
                // continue to override variable even if found already
                // cos we're looking for the last element in the list that is containing this beat
                found = playConfig; // continue to override
            }
        }
        return found;
    }

    /**
     * Only PvPlayer configs have touch areas, and the first one whose area contains the point
     * wins.
     */
    private PlayConfig getPlayConfigByPoint(int page, PointF point) {
        PvPlayer foundPlayConfig = null;
        for (PlayConfig playConfig : playConfigList) {
            if (playConfig instanceof PvPlayer) {
                PvPlayer pvPlayer = (PvPlayer)playConfig;
                if (pvPlayer.contains(page, point)) {
                    foundPlayConfig = pvPlayer;
                    break;
                }
            }
        }

        return foundPlayConfig;
    }

    private void seekTo(Beat beat) {
        // need to change playConfig, i.e. choose another playconfig
        PlayConfig playConfig = this.playConfig;
        // The current config is kept whenever it contains the beat. This keeps replay or loop
        // settings from being swapped for another config that overlaps.
        if (!this.playConfig.contains(beat)) {
            playConfig = getPlayConfigByBeat(beat);
        }

        updatePlayConfig(playConfig, beat);

        listener.onStatusUpdate();
        listener.onPlayingBeatUpdate(productListIndex, playingBeat);
    }

    // toggle play or pause
    private void togglePlayPause() {
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    /*
     ***************************************************************************
     *
     * The following methods abstracts the TonePlayer plumbing
     *
     ***************************************************************************
     */

    void startPlayingTone() {
        // The tone's pitch follows the tune of track 0, which setTune keeps equal to every other
        // track.
        tonePlayer.change(getTune());
        tonePlayer.start();
        listener.onStatusUpdate();
    }

    boolean isPlayingTone() {
        return tonePlayer.isLive();
    }

    void stopPlayingTone() {
        tonePlayer.stop();
        listener.onStatusUpdate();
    }

    /*
     ***************************************************************************
     *
     * The following methods abstracts the SoundManager.
     *
     ***************************************************************************
     */

    boolean isProcessorEnabled(){
        return soundManager.isProcessorEnabled();
    }

    /**
     * Only track 0 is read. This is valid because setTune writes the same value to each track.
     */
    int getTune() {
        return soundManager.getTune(0);
    }

    void setTune(int tune) {
        // Applies the tune to each entry of the music list by its position.
        for(int i=0 ; i<musicInfo.getMusic().size() ; i++) {
            soundManager.setTune(i, tune);
        }

        if (listener != null) {
            listener.onStatusUpdate();
        }
    }

    int getBPM() {
        return bpm;
    }

    /**
     * Equal values are ignored, so no tempo change or status callback is issued.
     */
    void setBPM(int bpm) {
        if (this.bpm != bpm) {
            this.bpm = bpm;

            setTempo(bpm);

            if (listener != null) {
                listener.onStatusUpdate();
            }
        }
    }

    /**
     * resets the BPM to the music's default BPM
     */
    void setDefaultBPM() {
        int defaultBPM = musicInfo.getBpm();
        if (this.bpm != defaultBPM) {
            this.bpm = defaultBPM;
            setTempo(defaultBPM);

            if (listener != null) {
                listener.onStatusUpdate();
            }
        }
    }

    float getTempo(){
        return soundManager.getTempo();
    }

    private void setTempo(int bpm) { // change to tempo
        // The ratio is relative to the music's own bpm. For example, music at 120 bpm with 90
        // chosen gives 90/120 = 0.75.
        float tempo = (float)bpm/musicInfo.getBpm();
        soundManager.setTempo(tempo);
    }

    int getTranspose() {
        return soundManager.getTranspose();
    }

    void setTranspose(int transpose) {
        soundManager.setTranspose(transpose);

        if (listener != null) {
            listener.onStatusUpdate();
        }
    }

    /**
     * return true if the sheet page should be turned automatically while playing.
     */
    boolean isFlipPage() {
        boolean isReplayOnSamePage = playConfig.isReplayOnSamePage();
        // Pages turn only while playing with auto-turn enabled, outside trial mode, for a
        // non-PvPlayer config whose replay does not stay on one page.
        return isPlaying() && model.isAutoTurnPage() && !isReplayOnSamePage && !(playConfig instanceof PvPlayer)  && !model.isTrial();
    }

    /**
     * Pauses the player if it is playing
     */
    public void onPause(){
        // This is safe to call when already paused, because it checks first and so produces no
        // onPause callback or log save.
        if (isPlaying()) {
            pause();
        }
    }

    private void startThread() {
        playingThread.start();
    }

    private void pauseThread() {
        playingThread.stop();
    }

    /**
     * Returns true only when the beat under the current audio position differs from the stored
     * one. It always returns false while a product is loading.
     */
    private boolean updatePlayingBeat() {
        boolean updated = false;

        if (ready) {
            Beat newBeat = musicInfo.getBeatByTime(sheetIndex, soundManager.getCurrent());
            if (playingBeat != newBeat) {
                playingBeat = newBeat;
                updated = true;
            }
        }

        return updated;
    }

    public void setVolume(int index, int volume){
        // The caller's 0-100 scale maps to the SoundManager's 0-1 scale. For example, 75 becomes
        // 0.75, and getVolume truncates on the way back.
        soundManager.setMusicVolume(index, volume/100f);
    }

    int getVolume(int index){
        return (int) (soundManager.getMusicVolume(index) * 100);
    }

    void setMusicOn(boolean on, int index) {
        if (on) {
            soundManager.setMusicVolumeOn(index);
        } else {
            soundManager.setMusicVolumeOff(index);
        }
        // After a manual track change, the mode code is re-derived so it matches the audible
        // tracks.
        updatePlayingMode();

        listener.onStatusUpdate();
    }

    boolean isClickOn() {
        int clickIndex = musicInfo.getClickIndex();
        return clickIndex != -1 && isMusicOn(clickIndex);
    }

    boolean hasClick() {
        return musicInfo.getClickIndex() != -1;
    }

    void toggleClick() {
        int clickIndex = musicInfo.getClickIndex();
        if (clickIndex != -1) {
            setMusicOn(!isMusicOn(clickIndex), clickIndex);
        }
    }

    void setAllMusicOff() {
        soundManager.setAllMusicOff();
        listener.onStatusUpdate();
    }

    boolean isMusicOn(int index){
        return soundManager.isMusicVolumeOn(index);
    }

    boolean isMusicEnabled(int index) {
        boolean enabled = true;

        // Only PvPlayer configs can silence tracks. The song's silent list is compared with
        // index+1, so track 0 matches an entry of 1.
        if (playConfig instanceof PvPlayer) {
            PvPlayer pvPlayer = (PvPlayer)playConfig;
            List<Integer> silentInstList = pvPlayer.getSong().getSilentInst();
            enabled = !silentInstList.contains(index+1);
        }

        return enabled;
    }

    private void play() {
        // The config starts first, because updatePvPlayerStatus reads soundManager.isPlaying to
        // decide each PvPlayer's state.
        playConfig.play(soundManager);
        updatePvPlayerStatus();

        startThread();
        listener.onPlay(productListIndex, playingBeat);

        // log music cycle play
        playCountMissionLog = MissionUtils.obtainMission3(getProductId());
    }

    void pause() {
        // The poller stops before the config pauses, so no beat update arrives after onPause.
        pauseThread();
        playConfig.pause(soundManager);
        updatePvPlayerStatus();

        listener.onPause(productListIndex, playingBeat);

        if (playCountMissionLog != null) {
            MissionUtils.saveLog(playCountMissionLog);
            playCountMissionLog = null;
        }
    }

    public boolean isPlaying() {
        // This is null-safe because it can be called before the first load has created a
        // SoundManager.
        return soundManager != null && soundManager.isPlaying();
    }

    /**
     * Pending posted load results are dropped, and the flag also makes onCompletion and any later
     * setProduct result do nothing.
     */
    public void stopAndRelease() {
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        pauseThread();
        if (soundManager!=null){
            soundManager.stopAllMusic();
            soundManager.releaseMusic();
        }
        stopAndRelease = true;
    }


    /**
     * applies the current loopMode to every PlayConfig
     */
    private void updateLoop() {
        // ALL and NONE both clear the loop flag. For ALL, moving on at the end is handled in
        // onCompletion instead.
        for (PlayConfig playConfig : playConfigList) {
            switch (loopMode) {
                case LOOP_MODE_SINGLE:
                    playConfig.setLoop(soundManager, true);
                    break;

                case LOOP_MODE_ALL:
                    playConfig.setLoop(soundManager, false);
                    break;

                case LOOP_MODE_NONE:
                    playConfig.setLoop(soundManager, false);
                    break;

                default:
                    break;
            }
        }
    }

    void setReplay(boolean replay) {
        // Nothing is sent to the SoundManager or the listener when the replay state is already as
        // requested.
        if (playConfig.isReplay() != replay) {
            playConfig.setReplay(soundManager, replay);
            listener.onStatusUpdate();
        }
    }

    boolean isReplay() {
        return playConfig != null && playConfig.isReplay();
    }

    Beat getReplayStartBeat() {
        return playConfig.getReplayBeatA();
    }

    Beat getReplayStopBeat() {
        return playConfig.getReplayBeatB();
    }



    // polls the playing beat in the background while playing
    private class PlayingRunnable implements Runnable {
        /**
         * Non-null only while a polling thread exists. run() sets it back to null when the thread
         * exits.
         */
        Thread backgroundThread;

        public void start() {
            // Starting does nothing while the field is non-null, so at most one poller thread is
            // created per start.
            if (backgroundThread == null) {
                backgroundThread = new Thread(this);
                backgroundThread.start();
            }
        }

        public void stop(){
            if (backgroundThread != null) {
                backgroundThread.interrupt();
            }
        }

        /**
         * Reports whether a poller thread exists, not whether audio is playing.
         */
        public boolean isPlaying() {
            return backgroundThread != null;
        }

        @Override
        public void run(){
            try {
                Log.i(TAG, "Thread starting.");
                // Polls about every 10 ms. An interrupt during sleep throws InterruptedException,
                // which ends the loop through the catch branch.
                while (!Thread.interrupted()) {
                    if (updatePlayingBeat()) {
                        listener.onPlayingBeatUpdate(productListIndex, playingBeat);
                    }
                    Thread.sleep(10);
                }
                Log.i(TAG, "Thread stopping.");
            }catch (Exception e){
                Log.i(TAG, "Thread shutting down as it was requested to stop.");
            }finally {
                backgroundThread = null;
            }
        }
    }
}
