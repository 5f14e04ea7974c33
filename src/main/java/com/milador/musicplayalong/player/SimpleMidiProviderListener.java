/*
 * No-op adapter for the three BLE-MIDI provider listener interfaces. MidiDeviceManager subclasses
 * it and overrides only scan status and input-device attach and detach, so the output-device
 * callbacks stay empty.
 */
package com.milador.musicplayalong.player;

import android.support.annotation.NonNull;

import jp.kshoji.blemidi.device.MidiInputDevice;
import jp.kshoji.blemidi.device.MidiOutputDevice;
import jp.kshoji.blemidi.listener.OnMidiDeviceAttachedListener;
import jp.kshoji.blemidi.listener.OnMidiDeviceDetachedListener;
import jp.kshoji.blemidi.listener.OnMidiScanStatusListener;

class SimpleMidiProviderListener
        implements OnMidiScanStatusListener, OnMidiDeviceAttachedListener, OnMidiDeviceDetachedListener {
    @Override
    public void onMidiScanStatusChanged(boolean isScanning) {
    }

    @Override
    public void onMidiInputDeviceAttached(@NonNull MidiInputDevice midiInputDevice) {
    }

    /**
     * Output devices get no handling here or in that subclass.
     */
    @Override
    public void onMidiOutputDeviceAttached(@NonNull MidiOutputDevice midiOutputDevice) {
    }

    @Override
    public void onMidiInputDeviceDetached(@NonNull MidiInputDevice midiInputDevice) {
    }

    @Override
    public void onMidiOutputDeviceDetached(@NonNull MidiOutputDevice midiOutputDevice) {
    }
}
