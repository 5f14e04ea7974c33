/*
 * Implements each of the six PlayerController.UpdateListener callbacks with an empty body. An
 * instance ignores all player updates, and a subclass can override only the ones it needs.
 */
package com.milador.musicplayalong.player;

import com.milador.musicplayalong.player.model.MidiNote;

import java.util.List;

class SimplePlayerControllerListener implements PlayerController.UpdateListener {

    @Override
    public void onPause(int productListIndex) {

    }

    @Override
    public void onPlay(int productListIndex) {

    }

    @Override
    public void onStop(int productListIndex) {

    }

    @Override
    public void onStatusUpdate() {

    }

    @Override
    public void onPlayingBeatUpdate(final int productListIndex, final Beat beat) {

    }

    @Override
    public void onMidiNote(final List<MidiNote> midiNoteList) {

    }
}
