/*
 * Adapter whose timestamped note-on and note-off handlers do nothing and keep no state, so a
 * subclass overrides only the events it reacts to.
 */
package com.milador.musicplayalong.player;

import android.support.annotation.NonNull;

import jp.kshoji.blemidi.device.MidiInputDevice;
import jp.kshoji.blemidi.listener.OnMidiInputEventListener;

/**
 * Empty defaults for the BLE MIDI input events, so a listener overrides only what it needs.
 */
class SimpleMidiInputEventListener implements OnMidiInputEventListener {
    @Override
    public void onMidiNoteOnWithTimeStamp(@NonNull MidiInputDevice sender, int channel, int note, int velocity, long timeStamp) {
    }

    @Override
    public void onMidiNoteOffWithTimeStamp(@NonNull MidiInputDevice sender, int channel, int note, int velocity, long timeStamp) {
    }
}
