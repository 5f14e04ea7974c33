/*
 * Keeps the beat range a piece plays over, an optional A-B replay range inside it, and the set of
 * disabled track indices. Each change to the replay state recomputes the effective window and
 * pushes it, along with the repeat flag, to the SoundManager passed in, keeping the manager in
 * step. The window runs from the start beat's time to the stop beat's end time, or from the replay
 * beats when replay is on and they are set. Looping is tied to replay. The start and stop beats
 * must be set, by setup or the two-argument constructor, before any timing method runs.
 */
package com.milador.musicplayalong.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the start/stop beats and the A-B replay range,
 * and applies them to a sound manager.
 */

class PlayConfig {

    static int ID_DEFAULT_PLAY_CONFIG = -1;

    private Beat startBeat;
    private Beat stopBeat;
    private Beat replayBeatA;
    private Beat replayBeatB;
    private List<Integer> disableMusicList = new ArrayList<>();
    private boolean replay = false;

    PlayConfig() {
    }

    PlayConfig(Beat startBeat, Beat stopBeat) {
        this();
        setup(startBeat, stopBeat);
    }

    /**
     * Disabled indices are kept without duplicates. remove is given a position from indexOf
     * because remove(int) removes by position, not by value. For example, enabling index 3 when
     * the list is [5, 3] removes position 1.
     */
    void setMusicEnable(int index, boolean enable) {
        if (enable) {
            if (disableMusicList.contains(index)) {
                disableMusicList.remove(disableMusicList.indexOf(index));
            }
        } else {
            if (!disableMusicList.contains(index)) {
                disableMusicList.add(index);
            }
        }
    }

    boolean isMusicEnabled(int index) {
        return !disableMusicList.contains(index);
    }

    /**
     * Returns ID_DEFAULT_PLAY_CONFIG whatever the beats are.
     */
    int getId() {
        return ID_DEFAULT_PLAY_CONFIG;
    }

    void setup(Beat startBeat, Beat stopBeat) {
        this.startBeat = startBeat;
        this.stopBeat = stopBeat;
    }

    /**
     * With replay on and A set, playback starts at A. Otherwise it starts at startBeat, even when
     * only B is set.
     */
    Beat getStartBeat() {
        if (replay && replayBeatA != null)
            return replayBeatA;
        return startBeat;
    }

    /**
     * Inclusive on both ends and measured against the full start–stop range, not the replay
     * window. With a start at 1000 and a stop beat ending at 9000, both 1000 and 9000 count.
     */
    private boolean contains(long t) {
        return t >= startBeat.getTime() && t <= stopBeat.getEndTime();
    }

    boolean contains(Beat beat) {
        return contains(beat.getTime());
    }

    boolean isReplayOnSamePage() {
        return replay && replayBeatA != null && replayBeatB != null
                && replayBeatA.getPage() == replayBeatB.getPage();
    }

    Beat getReplayBeatA() {
        return replayBeatA;
    }

    Beat getReplayBeatB() {
        return replayBeatB;
    }

    /**
     * Pauses if needed, then seeks to the window's start, so a reset lands on A during replay and
     * on the start beat otherwise.
     */
    void reset(SoundManager soundManager) {
        if (soundManager.isPlaying())
            soundManager.pauseAllMusic();
        soundManager.seekPlayTimeTo(getTimeA(), getTimeB(), getTimeA());
        soundManager.setRepeat(getLoop());
    }

    void play(SoundManager soundManager) {
        soundManager.setPlayTimeAB(getTimeA(), getTimeB());
        soundManager.setRepeat(getLoop());
        soundManager.playAllMusic();
    }

    void pause(SoundManager soundManager) {
        soundManager.pauseAllMusic();
    }

    /**
     * Times outside the start–stop range are ignored, and the position stays unchanged.
     */
    void seek(SoundManager soundManager, long t) {
        if (!contains(t))
            return;
        soundManager.seekPlayTimeTo(getTimeA(), getTimeB(), t);
        soundManager.setRepeat(getLoop());
    }

    void seek(SoundManager soundManager, Beat beat) {
        if (!contains(beat.getTime()))
            return;
        soundManager.seekPlayTimeTo(getTimeA(), getTimeB(), beat.getTime());
        soundManager.setRepeat(getLoop());
    }

    boolean isReplay() {
        return replay;
    }

    /**
     * A is stored even when replay is off, but getTimeA ignores it then. The pushed window
     * therefore stays at the full range until setReplay(true) is called.
     */
    void setReplayBeatA(SoundManager soundManager, Beat beat) {
        replayBeatA = beat;
        soundManager.setPlayTimeAB(getTimeA(), getTimeB());
        soundManager.setRepeat(getLoop());
    }

    void setReplayBeatB(SoundManager soundManager, Beat beat) {
        replayBeatB = beat;
        soundManager.setPlayTimeAB(getTimeA(), getTimeB());
        soundManager.setRepeat(getLoop());
    }

    /**
     * Turning replay off also forgets both replay beats. A later setReplay(true) then uses the
     * full range until new beats are set.
     */
    void setReplay(SoundManager soundManager, boolean replay) {
        this.replay = replay;
        if (!replay) {
            replayBeatA = null;
            replayBeatB = null;
        }
        soundManager.setPlayTimeAB(getTimeA(), getTimeB());
        soundManager.setRepeat(getLoop());
    }

    /**
     * Unlike setReplay(false), this leaves the replay flag on, so looping continues over the full
     * range.
     */
    void clearReplay(SoundManager soundManager) {
        replayBeatA = null;
        replayBeatB = null;
        soundManager.setPlayTimeAB(getTimeA(), getTimeB());
        soundManager.setRepeat(getLoop());
    }

    /**
     * Example: with replay on and A at 12000, the result is 12000. With replay on and no A, or
     * with replay off, the result is the start beat's time.
     */
    private long getTimeA() {
        long tA = startBeat.getTime();
        if (replay)
            if (replayBeatA != null)
                tA = replayBeatA.getTime();
        return tA;
    }

    /**
     * Uses the stop beat's end time so that the whole last beat is played.
     */
    private long getTimeB() {
        long tB = stopBeat.getEndTime();
        if (replay)
            if (replayBeatB != null)
                tB = replayBeatB.getEndTime();
        return tB;
    }

    /**
     * Older player: loops this config, or not; replay still loops.
     */
    void setLoop(SoundManager soundManager, boolean loop) {
        // With replay off, the loop argument alone decides repeat.
        soundManager.setRepeat(loop || getLoop());
    }

    /**
     * Looping follows the replay flag alone.
     */
    private boolean getLoop() {
        return replay;
    }
}
