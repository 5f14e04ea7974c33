/*
 * Stand-in for the BLE MIDI library jp.kshoji.blemidi (not served by any registry), used only by
 * the older player: the note events with their time stamps, the only ones the code listens to.
 */
package jp.kshoji.blemidi.listener;

import android.support.annotation.NonNull;

import jp.kshoji.blemidi.device.MidiInputDevice;

public interface OnMidiInputEventListener {
    void onMidiNoteOnWithTimeStamp(@NonNull MidiInputDevice sender, int channel, int note, int velocity, long timeStamp);

    void onMidiNoteOffWithTimeStamp(@NonNull MidiInputDevice sender, int channel, int note, int velocity, long timeStamp);
}
