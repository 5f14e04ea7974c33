/*
 * Stand-in for the BLE MIDI library jp.kshoji.blemidi (not served by any registry), used only by
 * the older player: called when a MIDI device is detached.
 */
package jp.kshoji.blemidi.listener;

import android.support.annotation.NonNull;

import jp.kshoji.blemidi.device.MidiInputDevice;
import jp.kshoji.blemidi.device.MidiOutputDevice;

public interface OnMidiDeviceDetachedListener {
    void onMidiInputDeviceDetached(@NonNull MidiInputDevice midiInputDevice);

    void onMidiOutputDeviceDetached(@NonNull MidiOutputDevice midiOutputDevice);
}
