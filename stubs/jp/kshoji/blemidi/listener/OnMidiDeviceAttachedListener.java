/*
 * Stand-in for the BLE MIDI library jp.kshoji.blemidi (not served by any registry), used only by
 * the older player: called when a MIDI device is attached.
 */
package jp.kshoji.blemidi.listener;

import android.support.annotation.NonNull;

import jp.kshoji.blemidi.device.MidiInputDevice;
import jp.kshoji.blemidi.device.MidiOutputDevice;

public interface OnMidiDeviceAttachedListener {
    void onMidiInputDeviceAttached(@NonNull MidiInputDevice midiInputDevice);

    void onMidiOutputDeviceAttached(@NonNull MidiOutputDevice midiOutputDevice);
}
