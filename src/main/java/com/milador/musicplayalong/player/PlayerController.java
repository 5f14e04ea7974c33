/*
 * Declares the playback operations the player screen uses, keyed by product index and per-track
 * number. These cover play and pause, per-track music switches and volume, tune and transpose,
 * BPM, loop and A-B replay by Beat, seeking, click and solo switches, and audio device delay.
 * Objects registered with addUpdateListener receive beat, MIDI note, status and play, stop and
 * pause callbacks through the nested UpdateListener.
 */
package com.milador.musicplayalong.player;

import com.milador.musicplayalong.player.model.MidiNote;

import java.util.List;

interface PlayerController {
    /**
     * Plain int values for the loop mode, the same type taken by setLoopMode and returned by
     * toggleLoopMode and getLoopMode.
     */
    int LOOP_MODE_NONE = 0;
    int LOOP_MODE_SINGLE = 1;
    int LOOP_MODE_ALL = 2;

    int getTune();

    int getTranspose();

    int getA4Reference();

    boolean isMidiEnabled();

    boolean isProcessorEnabled();

    void play(int productIndex);

    boolean isPlaying();

    void pause();

    void stopAndRelease();

    boolean isMusicEnabled(int track);

    boolean isMusicOn(int track);

    void setMusicOn(int track, boolean on);

    void setAllMusicOff();

    void setTranspose(int transpose);

    void setTune(int tune);

    void setVolume(int track, int value);

    int getVolume(int track);

    int getDefaultVolume(int track);

    int getAccIndex();

    int getProductIndex();

    int getBpm();

    int getDefaultBpm();

    void setBpm(int bpm);

    void resetBpm();

    float getTempo();

    Beat getPlayingBeat();

    void setReplay(boolean enabled);

    boolean isReplay();

    void setLoopMode(int loopMode);

    int toggleLoopMode();

    int getLoopMode();

    Beat getReplayABeat();

    Beat getReplayBBeat();

    boolean setReplayByBeat(Beat beat);

    void reset();

    boolean isReady();

    void play();

    void setClickEnable(boolean enable);

    void setSoloEnable(boolean enable);

    void setAudioDeviceDelay(long delayInMilliseconds);

    long getAudioDeviceDelay();

    boolean shouldFlipPage(Beat beatInfo);

    void setProductIndex(int newIndex, boolean seekToFirstMeasure);

    void addUpdateListener(UpdateListener listener);

    void removeUpdateListener(UpdateListener listener);

    void setAccOn(boolean accOn);

    void saveMusicSwitchStatus();

    void restoreMusicSwitchStatus();

    void seekToByBeat(Beat beat);

    long getDuration();

    /**
     * Id of the play config in use: PlayConfig.ID_DEFAULT_PLAY_CONFIG, a PvPlayer's song number,
     * or -1 before any.
     */
    int getPlayingId();

    /**
     * Callbacks for addUpdateListener; every one except onMidiNote and onStatusUpdate carries an
     * int offset with its event.
     */
    interface UpdateListener {
        void onPlayingBeatUpdate(int offset, Beat beat);

        void onMidiNote(List<MidiNote> midiNotes);

        void onStatusUpdate();

        void onPlay(int offset);

        void onStop(int offset);

        void onPause(int offset);
    }
}
