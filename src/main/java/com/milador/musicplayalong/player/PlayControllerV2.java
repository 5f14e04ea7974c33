/*
 * Drives playback of one loaded product. setProductIndex asks the model for its MusicInfo through
 * a callback, and updatePlayingProduct then builds a fresh MixerPlayer, selects the default
 * PlayConfig and sets ready. Play, pause, seek, A-B replay and looping all go through the current
 * PlayConfig, which acts on the SoundManager. While audio plays, a runnable on a dedicated
 * HandlerThread polls the position every 10 ms to advance playingBeat and hand out MIDI notes that
 * are due. Every listener callback is posted to notifyHandler, and the ready flag gates most calls
 * until stopAndRelease ends the controller for good.
 */
package com.milador.musicplayalong.player;

import android.os.Handler;
import android.os.HandlerThread;

import com.milador.musicplayalong.player.model.MidiNote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 播放控制器
 */
class PlayControllerV2 implements PlayerController, SoundManager.OnCompletionListener {
    private PlayerModelV2 model;

    private PlayConfig playConfig;
    /**
     * Holds one of LOOP_MODE_NONE, LOOP_MODE_SINGLE or LOOP_MODE_ALL, and decides what
     * onCompletion does next.
     */
    private int loopMode;
    /**
     * Stays -1 until the first product finishes loading in updatePlayingProduct.
     */
    private int productIndex;

    /**
     * Last beat reported to listeners; it is compared with Beat.equal so that listeners hear only
     * real changes.
     */
    private Beat playingBeat;

    private SoundManager soundManager;
    private MusicInfo musicInfo;
    private List<PlayConfig> playConfigList;
    private int bpm;
    /**
     * Queue of MIDI notes not yet delivered, sorted by stop time; resetMidiNoteList rebuilds it
     * and updateMidiNoteList drains it from the front.
     */
    private List<MidiNote> midiNoteList = new ArrayList<>();
    /**
     * Kept even when nothing is loaded, so that each SoundManager built in updatePlayingProduct
     * receives the latest value.
     */
    private long audioDeviceDelay;

    /**
     * stopAndRelease makes onCompletion and a late product load return early. Once it is set, a
     * late callback cannot restart playback or touch released audio.
     */
    private boolean ready, stopAndRelease;
    /**
     * Per-track snapshot indexed by track number, filled by saveMusicSwitchStatus, used once by
     * restoreMusicSwitchStatus, and cleared on every product change.
     */
    private List<MusicSwitchStatus> musicSwitchStatusList = new ArrayList<>();

    /**
     * Posts PlayingUpdateRunnable to playingThread; removeCallbacksAndMessages(null) on it is how
     * polling is stopped.
     */
    private Handler playingHandler;
    private HandlerThread playingThread;
    private final List<UpdateListener> updateListenerList = new ArrayList<>();
    /**
     * Every notify method posts here, so listeners run on the thread whose looper this handler was
     * bound to.
     */
    private Handler notifyHandler;

    /**
     * One track's switch state, with volume on the 0..100 scale that getVolume returns.
     */
    private class MusicSwitchStatus {
        boolean onOff;
        int volume;
    }

    PlayControllerV2(PlayerModelV2 model) {
        this.model = model;
        this.loopMode = LOOP_MODE_NONE;
        this.productIndex = -1;
        ready = stopAndRelease = false;

        // The no-argument Handler binds to the current thread's Looper, so the constructor must
        // run on a thread that has one.
        notifyHandler = new Handler();

        playingThread = new HandlerThread("Play controller playing thread.");
        // The thread must be started before getLooper, which waits until the looper exists.
        playingThread.start();
        playingHandler = new Handler(playingThread.getLooper());
    }


    @Override
    public int getPlayingId() {
        return null == playConfig ? -1 : playConfig.getId();
    }

    @Override
    public long getDuration() {
        return null != soundManager ? soundManager.getDuration() : 0;
    }

    // 只有还在播放才需要刷新 Beat，同时，如果用户选择了重复播放同页内容，就也不需要刷新了
    @Override
    public boolean shouldFlipPage(Beat beat) {
        boolean allowSamePage = null != playConfig && playConfig.isReplayOnSamePage();
        // Turns the page only when the beat is marked as a flip, audio is running, same-page
        // replay is off, and the default config is active.
        return beat.isFlip() && isPlaying() && !allowSamePage && playConfig.getId() == PlayConfig.ID_DEFAULT_PLAY_CONFIG;
    }

    @Override
    public void setProductIndex(final int productIndex, final boolean playOnReady) {
        // The MusicInfo may arrive later; the check on stopAndRelease keeps a load that finishes
        // after release from rebuilding audio or starting playback.
        model.getMusicInfo(productIndex, new OnDataReadyListener<MusicInfo>() {
            @Override
            public void onReady(MusicInfo musicInfo) {
                // A null result is ignored, so the previous product stays loaded.
                if (null == musicInfo || stopAndRelease) {
                    return;
                }

                updatePlayingProduct(musicInfo, productIndex);

                if (playOnReady) {
                    play();
                }

            }
        });
    }

    /**
     * Synchronized so that two overlapping loads cannot interleave their release and replacement
     * of soundManager. Clearing ready first makes the gated calls no-ops while the swap happens.
     * If initSound fails, productIndex and musicInfo are already replaced but ready stays false
     * until another load succeeds.
     */
    private synchronized void updatePlayingProduct(MusicInfo musicInfo, int productIndex) {
        if (ready) {
            ready = false;
            notifyStatusUpdate();
        }

        this.productIndex = productIndex;
        this.musicInfo = musicInfo;

        if (null != soundManager) {
            // The old player is stopped and released before a new MixerPlayer takes its place.
            soundManager.stopAllMusic();
            soundManager.releaseMusic();
        }

        soundManager = new MixerPlayer(this.musicInfo);

        // On failure, no listener, delay or config is set up, and ready remains false.
        if (!soundManager.initSound()) {
            return;
        }

        soundManager.setOnCompletionListener(this);
        soundManager.setAudioDeviceDelay(audioDeviceDelay);

        // The last beat's length depends on the real audio duration, so this runs only after
        // initSound succeeds.
        this.musicInfo.updateLastBeatDuration(soundManager.getDuration());

        // Any bpm the user chose for the previous product is replaced by this product's default.
        this.bpm = this.musicInfo.getBpm();
        this.playConfigList = this.musicInfo.getPlayConfigList();

        // If no config has the default id, findPlayConfig falls back to the first config.
        PlayConfig defaultPlayConfig = findPlayConfig(PlayConfig.ID_DEFAULT_PLAY_CONFIG);

        updatePlayConfig(defaultPlayConfig, defaultPlayConfig.getStartBeat());

        // 每次重新准备的时候, 之前保存的音轨状态要清空掉
        this.musicSwitchStatusList.clear();
        // ready is set first, because resetMidiNoteList does nothing while it is false.
        ready = true;
        // With time 0 no note is excluded, so the whole MIDI list is queued.
        resetMidiNoteList(0);

        notifyStatusUpdate();
    }

    // 切换 playConfig 并跳转到 playingBeat
    // playingBeat 变化时通知 UI 更新
    private void updatePlayConfig(PlayConfig playConfig, Beat playingBeat) {
        // The seek runs even when the config is unchanged; for example, seekToByBeat inside the
        // current config still moves the audio.
        playConfig.seek(soundManager, playingBeat);

        if (this.playConfig != playConfig) {
            this.playConfig = playConfig;
        }

        // Listeners are notified only when the beat actually changes.
        if (!Beat.equal(this.playingBeat, playingBeat)) {
            this.playingBeat = playingBeat;
            notifyPlayingBeatUpdate(playingBeat);
        }
    }

    @Override
    public Beat getPlayingBeat() {
        return playingBeat;
    }

    @Override
    public int getProductIndex() {
        return productIndex;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void onCompletion(SoundManager mp) {
        // After release the audio objects are gone, so a late completion must not touch them.
        if (stopAndRelease) {
            return;
        }

        // Stops the polling loop before the branch below decides whether to restart playback.
        playingHandler.removeCallbacksAndMessages(null);

        notifyStop();
        notifyStatusUpdate();

        // NONE rewinds and stops, SINGLE rewinds and plays the same config again, and ALL moves on
        // to the next config or the next product.
        switch (loopMode) {
            case LOOP_MODE_NONE:
                playConfig.reset(soundManager);
                // updatePlayingBeat reads the rewound position; its time rebuilds the MIDI queue
                // so that notes before it are left out.
                resetMidiNoteList(updatePlayingBeat());
                break;

            case LOOP_MODE_SINGLE:
                playConfig.reset(soundManager);
                resetMidiNoteList(updatePlayingBeat());
                playConfig.play(soundManager);
                // Polling is restarted because it was removed above.
                playingHandler.post(new PlayingUpdateRunnable());
                notifyPlay();
                break;

            case LOOP_MODE_ALL: {
                // 需特殊处理默认的 config，不能一直循环
                if (playConfig.getId() == PlayConfig.ID_DEFAULT_PLAY_CONFIG) {
                    // 播放下一首已下载的产品
                    setProductIndex(model.getNextDownloadedProductIndex(productIndex), true);
                } else {
                    // Cycles through the non-default configs; when there are none,
                    // findNextPlayConfig returns the first config.
                    PlayConfig nextPlayConfig = findNextPlayConfig(playConfig);

                    updatePlayConfig(nextPlayConfig, nextPlayConfig.getStartBeat());
                    notifyStatusUpdate();
                    playConfig.play(soundManager);
                    playingHandler.post(new PlayingUpdateRunnable());
                    notifyPlay();
                }

                break;
            }
        }
    }

    @Override
    public void reset() {
        if (!ready) {
            return;
        }

        // Pause is sent only when audio was really playing, so listeners see no spurious onPause.
        if (isPlaying()) {
            playingHandler.removeCallbacksAndMessages(null);

            playConfig.pause(soundManager);

            notifyPause();
            notifyStatusUpdate();
        }

        playConfig.reset(soundManager);
        // Rewinds, then rebuilds the MIDI queue from the new position, the same as on completion
        // without looping.
        resetMidiNoteList(updatePlayingBeat());
    }


    @Override
    public int getLoopMode() {
        return loopMode;
    }

    @Override
    public void setLoopMode(int loopMode) {
        // A repeated value causes no status notification.
        if (!ready || this.loopMode == loopMode) {
            return;
        }

        this.loopMode = loopMode;
        notifyStatusUpdate();
    }

    @Override
    public int toggleLoopMode() {
        if (!ready) {
            return loopMode;
        }

        // Cycles NONE to SINGLE, SINGLE to ALL only in playlist mode (otherwise back to NONE), and
        // ALL to NONE. Outside playlist mode it simply alternates NONE and SINGLE.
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

        notifyStatusUpdate();
        return loopMode;
    }

    @Override
    public void seekToByBeat(Beat beat) {
        if (!ready) {
            return;
        }

        PlayConfig targetPlayConfig = playConfig;
        // The current config is kept when it contains the beat; otherwise the first config in the
        // list that contains it is used, or the first config if none does.
        if (!playConfig.contains(beat)) {
            targetPlayConfig = findPlayConfigByBeat(beat);
        }

        updatePlayConfig(targetPlayConfig, beat);
    }

    @Override
    public boolean isProcessorEnabled() {
        return ready && null != soundManager && soundManager.isProcessorEnabled();
    }

    @Override
    public boolean isMidiEnabled() {
        // MIDI counts as enabled only when the loaded product has a non-empty note list.
        return ready && null != musicInfo && null != musicInfo.getMidiNoteList() && musicInfo.getMidiNoteList().size() > 0;
    }

    @Override
    public int getA4Reference() {
        // Reads musicInfo directly, so it needs a product to have been loaded.
        return musicInfo.getPitch();
    }

    @Override
    public int getTune() {
        if (!ready || null == soundManager) {
            return 0;
        }
        // Track 0 stands for all tracks, because setTune writes the same value to each of them.
        return soundManager.getTune(0);
    }

    @Override
    public void setTune(int value) {
        // Applies the same tune to every track, by index.
        for (int index = 0; index < musicInfo.getMusic().size(); index++) {
            soundManager.setTune(index, value);
        }
        notifyStatusUpdate();
    }

    @Override
    public int getDefaultBpm() {
        if (null == musicInfo) {
            return 0;
        }

        return musicInfo.getBpm();
    }

    @Override
    public int getBpm() {
        // The user-chosen bpm, as opposed to the product's own value from getDefaultBpm.
        return bpm;
    }

    @Override
    public void setBpm(int bpm) {
        if (!ready || this.bpm == bpm) {
            return;
        }

        this.bpm = bpm;
        setTempo(this.bpm);
        notifyStatusUpdate();
    }

    @Override
    public void resetBpm() {
        // Restores the product's bpm, and does nothing if it is already in use.
        int bpm = musicInfo.getBpm();
        if (this.bpm == bpm) {
            return;
        }

        this.bpm = bpm;
        setTempo(this.bpm);
        notifyStatusUpdate();
    }

    @Override
    public float getTempo() {
        if (!ready) {
            return 0;
        }

        return soundManager.getTempo();
    }

    private void setTempo(int bpm) {
        if (!ready) {
            return;
        }

        // Tempo is the ratio of the chosen bpm to the product bpm; for example, 90 against 120
        // gives 0.75.
        float tempo = bpm / (float)musicInfo.getBpm();
        soundManager.setTempo(tempo);
    }

    @Override
    public int getTranspose() {
        if (!ready || null == soundManager) {
            return 0;
        }
        return soundManager.getTranspose();
    }

    @Override
    public void setTranspose(int halfStep) {
        if (!ready) {
            return;
        }

        soundManager.setTranspose(halfStep);
        notifyStatusUpdate();
    }

    @Override
    public void setVolume(int index, int volume) {
        if (!ready) {
            return;
        }

        // Converts the 0..100 integer volume to a 0..1 float; for example, 80 becomes 0.8.
        soundManager.setMusicVolume(index, volume / 100.0F);
        notifyStatusUpdate();
    }

    @Override
    public int getVolume(int index) {
        if (!ready || null == soundManager) {
            return 0;
        }

        // Scales back to 0..100, with a truncating cast.
        return (int) (soundManager.getMusicVolume(index) * 100.0F);
    }

    @Override
    public void setMusicOn(int index, boolean on) {
        if (!ready) {
            return;
        }

        if (on) {
            soundManager.setMusicVolumeOn(index);
        } else {
            soundManager.setMusicVolumeOff(index);
        }

        notifyStatusUpdate();
    }

    @Override
    public void setAllMusicOff() {
        if (!ready) {
            return;
        }

        soundManager.setAllMusicOff();
        notifyStatusUpdate();
    }

    @Override
    public void setAccOn(boolean on) {
        if (!ready) {
            return;
        }

        int accIndex = musicInfo.findAccIndex();
        // A result of -1 means the product has no accompaniment track, and the call is skipped.
        if (accIndex != -1) {
            setMusicOn(accIndex, on);
        }
    }

    @Override
    public void setSoloEnable(boolean soloEnable) {
        if (!ready) {
            return;
        }

        List<Integer> soloIndexList = musicInfo.findSoloIndexList();
        // Each solo track is both marked in the config and switched in the mixer, so the two stay
        // in step.
        for (int musicIndex : soloIndexList) {
            playConfig.setMusicEnable(musicIndex, soloEnable);
            setMusicOn(musicIndex, soloEnable);
        }
    }

    @Override
    public void setClickEnable(boolean clickEnable) {
        if (!ready) {
            return;
        }

        int clickIndex = musicInfo.getClickIndex();

        // A result of -1 means the product has no click track.
        if (clickIndex != -1) {
            playConfig.setMusicEnable(clickIndex, clickEnable);
            setMusicOn(clickIndex, clickEnable);
        }
    }

    @Override
    public boolean isMusicOn(int musicIndex) {
        return ready && null != soundManager && soundManager.isMusicVolumeOn(musicIndex);
    }

    @Override
    public boolean isMusicEnabled(int musicIndex) {
        // Unlike its neighbours, this has no ready check and reads playConfig directly.
        return playConfig.isMusicEnabled(musicIndex);
    }

    @Override
    public int getAccIndex() {
        if (!ready || null == musicInfo) {
            return -1;
        }

        return musicInfo.findAccIndex();
    }

    @Override
    public int getDefaultVolume(int index) {
        if (!ready || null == musicInfo) {
            return -1;
        }

        return musicInfo.getDefaultVolume(index);
    }

    @Override
    public void saveMusicSwitchStatus() {
        if (!ready
                || null == musicInfo
                || null == musicInfo.getMusic()
                || musicInfo.getMusic().isEmpty()) {
            return;
        }

        // Replaces any earlier snapshot rather than adding to it.
        musicSwitchStatusList.clear();

        for (int i = 0; i < musicInfo.getMusic().size(); ++i) {
            MusicSwitchStatus musicSwitchStatus = new MusicSwitchStatus();
            musicSwitchStatus.onOff = isMusicOn(i);
            musicSwitchStatus.volume = getVolume(i);
            musicSwitchStatusList.add(musicSwitchStatus);
        }
    }

    @Override
    public void restoreMusicSwitchStatus() {
        if (!ready
                || null == musicInfo
                || null == musicInfo.getMusic()
                || musicInfo.getMusic().isEmpty()) {
            return;
        }

        // With nothing saved there is nothing to restore.
        if (musicSwitchStatusList.isEmpty()) {
            return;
        }

        // Restores by track index; setMusicOn and setVolume each post their own status update.
        for (int i = 0; i < musicSwitchStatusList.size(); ++i) {
            MusicSwitchStatus musicSwitchStatus = musicSwitchStatusList.get(i);
            setMusicOn(i, musicSwitchStatus.onOff);
            setVolume(i, musicSwitchStatus.volume);
        }

        // The snapshot is used once, so a second restore does nothing.
        musicSwitchStatusList.clear();
    }

    @Override
    public void play() {
        if (!ready) {
            return;
        }

        // Started before polling is posted, because the runnable reschedules itself only while
        // isPlaying is true.
        playConfig.play(soundManager);

        // 需要每 10ms 更新一次 playingBeat
        playingHandler.post(new PlayingUpdateRunnable());

        notifyPlay();
        notifyStatusUpdate();
    }

    @Override
    public void play(int playConfigId) {
        if (!ready) {
            return;
        }

        // If no config has the id, the current one stays and play resumes from where it is.
        if (playConfig.getId() != playConfigId) {
            for (PlayConfig playConfig : playConfigList) {
                if (playConfig.getId() == playConfigId) {
                    updatePlayConfig(playConfig, playConfig.getStartBeat());
                }
            }
        }

        play();
    }

    @Override
    public void pause() {
        if (!ready) {
            return;
        }

        playingHandler.removeCallbacksAndMessages(null);

        playConfig.pause(soundManager);

        notifyPause();
        notifyStatusUpdate();
    }

    @Override
    public boolean isPlaying() {
        return null != soundManager && soundManager.isPlaying();
    }

    @Override
    public void stopAndRelease() {
        // Clearing ready first turns the gated calls into no-ops during teardown. Pending
        // notifications and polling are dropped, the playing thread quits, and audio is released,
        // so the controller cannot be used again afterwards.
        ready = false;

        notifyHandler.removeCallbacksAndMessages(null);

        playingHandler.removeCallbacksAndMessages(null);
        if (null != playingThread) {
            playingThread.quit();
        }

        if (null != soundManager) {
            soundManager.stopAllMusic();
            soundManager.releaseMusic();
        }

        stopAndRelease = true;
    }

    @Override
    public void setReplay(boolean replay) {
        if (!ready) {
            return;
        }

        // Does nothing, and sends no notification, when the state is unchanged.
        if (playConfig.isReplay() == replay) {
            return;
        }

        playConfig.setReplay(soundManager, replay);

        notifyStatusUpdate();
    }

    @Override
    public boolean isReplay() {
        return null != playConfig && playConfig.isReplay();
    }

    @Override
    public Beat getReplayABeat() {
        if (!ready) {
            return null;
        }
        return playConfig.getReplayBeatA();
    }

    @Override
    public Beat getReplayBBeat() {
        if (!ready) {
            return null;
        }
        return playConfig.getReplayBeatB();
    }

    /**
     * 0. playConfig.isReplay() 是否描红状态是设置 Replay 的前提
     * 1. 当前 playConfig 包含输入的 beat，如果不包含，直接返回
     * 2. 没有 pointA 则设置 pointA，并返回，直到 setReplay 结束，不能设置 pointA
     * 3. 若比 pointA.time 早，直接返回
     * 4. 若 pointA == beat，则 clearReplay，打断 setReplay 过程
     * 5. 若比 pointA.time 晚，则设置为 pointB, 继续播放
     * <p>
     * 返回值 true 说明处于 replay 状态并已处理该 beat
     */
    @Override
    public boolean setReplayByBeat(Beat beat) {
        if (!ready) {
            return false;
        }

        if (!playConfig.isReplay()) {
            return false;
        }

        if (!playConfig.contains(beat)) {
            // Returns true so that a tap outside the config counts as handled while replay mode is
            // on.
            return true;
        }

        if (null == playConfig.getReplayBeatA()) {
            // Playback moves to the beat before it becomes point A.
            seekToByBeat(beat);
            playConfig.setReplayBeatA(soundManager, beat);
            notifyStatusUpdate();
            return true;
        }

        if (beat.getTime() < playConfig.getReplayBeatA().getTime()) {
            return true;
        }

        // Compared by reference, so only the very Beat object stored as A clears replay; an equal
        // copy falls through and becomes point B.
        if (beat == playConfig.getReplayBeatA()) {
            playConfig.clearReplay(soundManager);
            notifyStatusUpdate();
            return true;
        }

        playConfig.setReplayBeatB(soundManager, beat);
        // Setting point B also starts playback when it is paused.
        if (!isPlaying()) {
            play();
        }

        notifyStatusUpdate();

        return true;
    }

    @Override
    public void setAudioDeviceDelay(long latency) {
        // Stored before the ready check, so a product loaded later still receives it.
        audioDeviceDelay = latency;
        if (!ready) {
            return;
        }

        if (null != soundManager) {
            soundManager.setAudioDeviceDelay(audioDeviceDelay);
        }
    }

    @Override
    public long getAudioDeviceDelay() {
        return audioDeviceDelay;
    }

    // 若是找不到，返回第一个播放配置
    private PlayConfig findPlayConfigByBeat(Beat beat) {
        for (PlayConfig playConfig : playConfigList) {
            if (playConfig.contains(beat)) {
                return playConfig;
            }
        }

        return playConfigList.get(0);
    }

    // 从下一个开始查找，跳过默认播放配置；找不到时返回第一个播放配置
    private PlayConfig findNextPlayConfig(PlayConfig playConfig) {
        int playConfigCount = playConfigList.size();

        // Scanning starts right after the current config and wraps, checking the count minus one
        // others. With four configs and the current one at index 1, it checks 2, 3 and 0 and never
        // the current config itself. If the config is not in the list, indexOf gives -1 and
        // scanning starts at 0.
        int index = playConfigList.indexOf(playConfig) + 1;
        for (int i = 0; i < playConfigCount - 1; ++i) {
            PlayConfig nextPlayConfig = playConfigList.get((index + i) % playConfigCount);
            if (nextPlayConfig.getId() != PlayConfig.ID_DEFAULT_PLAY_CONFIG) {
                return nextPlayConfig;
            }
        }

        return playConfigList.get(0);
    }

    // 找不到时返回第一个播放配置
    private PlayConfig findPlayConfig(int playConfigId) {
        for (PlayConfig playConfig : playConfigList) {
            if (playConfig.getId() == playConfigId) {
                return playConfig;
            }
        }

        return playConfigList.get(0);
    }

    @Override
    public void addUpdateListener(UpdateListener updateListener) {
        synchronized (updateListenerList) {
            // Relies on equals, so adding the same listener twice has no effect.
            int index = updateListenerList.indexOf(updateListener);
            if (index == -1) {
                updateListenerList.add(updateListener);
            }
        }
    }

    @Override
    public void removeUpdateListener(UpdateListener updateListener) {
        synchronized (updateListenerList) {
            updateListenerList.remove(updateListener);
        }
    }

    /**
     * The notify methods read productIndex when the posted runnable runs, not when it is posted.
     */
    private void notifyStop() {
        notifyHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (updateListenerList) {
                    for (UpdateListener updateListener : updateListenerList) {
                        updateListener.onStop(productIndex);
                    }
                }
            }
        });
    }

    private void notifyPause() {
        notifyHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (updateListenerList) {
                    for (UpdateListener updateListener : updateListenerList) {
                        updateListener.onPause(productIndex);
                    }
                }
            }
        });
    }

    private void notifyPlay() {
        notifyHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (updateListenerList) {
                    for (UpdateListener updateListener : updateListenerList) {
                        updateListener.onPlay(productIndex);
                    }
                }
            }
        });
    }

    /**
     * The beat is captured as a parameter, so each listener gets the value at the moment of change
     * even if playingBeat moves on.
     */
    private void notifyPlayingBeatUpdate(final Beat playingBeat) {
        notifyHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (updateListenerList) {
                    for (UpdateListener updateListener : updateListenerList) {
                        updateListener.onPlayingBeatUpdate(productIndex, playingBeat);
                    }
                }
            }
        });
    }

    private void notifyStatusUpdate() {
        notifyHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (updateListenerList) {
                    for (UpdateListener updateListener : updateListenerList) {
                        updateListener.onStatusUpdate();
                    }
                }
            }
        });
    }

    /**
     * Each call from updateMidiNoteList passes a new list, so listeners never see the queue
     * itself.
     */
    private void notifyMidiNoteUpdate(final List<MidiNote> midiNoteList) {
        notifyHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (updateListenerList) {
                    for (UpdateListener updateListener : updateListenerList) {
                        updateListener.onMidiNote(midiNoteList);
                    }
                }
            }
        });
    }

    // 仅在清空/复位的时候做一次
    private void resetMidiNoteList(long time) {
        // Scans the product's notes in stored order and collects the leading run that starts
        // before time, stopping at the first note that starts at or after it. For example, with
        // notes starting at 0, 500 and 1200 and time 1000, only the note at 1200 stays queued. The
        // rest are then sorted by stop time.
        if (!isMidiEnabled()) {
            return;
        }

        List<MidiNote> sortedMidiNoteList = new ArrayList<>();

        for (MidiNote midiNote : musicInfo.getMidiNoteList()) {
            if (midiNote.getStartTimeMillis() >= time) {
                break;
            }

            sortedMidiNoteList.add(midiNote);
        }

        midiNoteList.clear();
        midiNoteList.addAll(musicInfo.getMidiNoteList());

        if (sortedMidiNoteList.size() > 0) {
            // removeAll matches by equals, so every equal entry in the copy is dropped.
            midiNoteList.removeAll(sortedMidiNoteList);
        }

        // Ordering by stop time lets updateMidiNoteList stop at the first note that is not yet
        // due.
        Collections.sort(midiNoteList, new Comparator<MidiNote>() {
            @Override
            public int compare(MidiNote midiNote1, MidiNote midiNote2) {
                long stopTime1 = midiNote1.getStopTimeMillis();
                long stopTime2 = midiNote2.getStopTimeMillis();
                if (stopTime1 > stopTime2) {
                    return 1;
                } else if (stopTime1 < stopTime2){
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Runs on the playing thread. Because the queue is sorted by stop time, every note before the
     * first one that ends after time is due. Iterating a copy leaves midiNoteList free to be
     * changed after the loop.
     */
    private void updateMidiNoteList(long time) {
        if (!ready) {
            return;
        }

        int transpose = soundManager.getTranspose();
        float tempo = soundManager.getTempo();

        List<MidiNote> midiNotes = new ArrayList<>(midiNoteList);
        List<MidiNote> sortedMidiNoteList = new ArrayList<>();

        long timeStamp = System.currentTimeMillis();

        for (MidiNote midiNote : midiNotes) {
            if (midiNote.getStopTimeMillis() > time) {
                break;
            }

            // Backdates the note by its duration scaled by tempo; for example, a 400 ms note at
            // tempo 2.0 is stamped 200 ms before now.
            midiNote.setTimeStamp(timeStamp - (long) (midiNote.getDurationMillis() / tempo));
            midiNote.setTranspose(transpose);
            midiNote.setTempo(tempo);
            sortedMidiNoteList.add(midiNote);
        }

        // Delivered notes leave the queue, so each one is sent only once until the next reset.
        if (sortedMidiNoteList.size() > 0) {
            midiNoteList.removeAll(sortedMidiNoteList);
            notifyMidiNoteUpdate(sortedMidiNoteList);
        }
    }

    /**
     * Returns -1 when not ready; otherwise it returns the position that both MIDI methods compare
     * against note times.
     */
    private long updatePlayingBeat() {
        if (!ready) {
            return -1;
        }

        long time = soundManager.getCurrent();
        Beat beat = musicInfo.getBeatByTime(time);

        if (!Beat.equal(playingBeat, beat)) {
            playingBeat = beat;
            notifyPlayingBeatUpdate(playingBeat);
        }

        return time;
    }

    /**
     * Each pass updates the beat, hands out due notes, and reposts itself 10 ms later while audio
     * plays. Once playback stops the chain simply ends, and pause or completion also remove any
     * pending post.
     */
    private class PlayingUpdateRunnable implements Runnable {
        @Override
        public void run() {
            long time = updatePlayingBeat();
            updateMidiNoteList(time);

            if (isPlaying()) {
                playingHandler.postDelayed(this, 10);
            }
        }
    }
}
