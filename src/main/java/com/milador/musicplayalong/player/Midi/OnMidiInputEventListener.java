/*
 * Declares one callback for each kind of MIDI input message a BLE MIDI input device can deliver,
 * each naming the source device. Channel messages also carry the channel. Note-on and note-off
 * have extra variants that also pass a timestamp. An implementer must supply every method, since
 * the interface has no defaults.
 */
package com.milador.musicplayalong.player.Midi;

import android.support.annotation.NonNull;

interface OnMidiInputEventListener {
    void onMidiChannelAftertouch(@NonNull BleMidiInputDevice device, int channel, int pressure);

    void onMidiContinue(@NonNull BleMidiInputDevice device);

    void onMidiControlChange(@NonNull BleMidiInputDevice device, int channel, int function, int value);

    void onMidiNoteOff(@NonNull BleMidiInputDevice device, int channel, int note, int velocity);

    void onMidiNoteOn(@NonNull BleMidiInputDevice device, int channel, int note, int velocity);

    void onMidiPitchWheel(@NonNull BleMidiInputDevice device, int channel, int amount);

    void onMidiPolyphonicAftertouch(@NonNull BleMidiInputDevice device, int channel, int note, int pressure);

    void onMidiProgramChange(@NonNull BleMidiInputDevice device, int channel, int program);

    void onMidiSongPositionPointer(@NonNull BleMidiInputDevice device, int position);

    void onMidiSongSelect(@NonNull BleMidiInputDevice device, int song);

    void onMidiStart(@NonNull BleMidiInputDevice device);

    void onMidiStop(@NonNull BleMidiInputDevice device);

    /**
     * Receives the whole system exclusive message as one byte array.
     */
    void onMidiSystemExclusive(@NonNull BleMidiInputDevice device, @NonNull byte[] systemExclusive);

    void onMidiTimeCodeQuarterFrame(@NonNull BleMidiInputDevice device, int timing);

    void onMidiTimingClock(@NonNull BleMidiInputDevice device);

    void onMidiTuneRequest(@NonNull BleMidiInputDevice device);

    void onMidiActiveSensing(@NonNull BleMidiInputDevice device);

    void onMidiReset(@NonNull BleMidiInputDevice device);

    /**
     * RPN and NRPN callbacks report the registered or non-registered parameter number as function,
     * together with its value.
     */
    void onRPNMessage(@NonNull BleMidiInputDevice device, int channel, int function, int value);

    void onNRPNMessage(@NonNull BleMidiInputDevice device, int channel, int function, int value);

    /**
     * Same as the plain note callbacks, plus a timestamp for the event.
     */
    void onMidiNoteOnWithTimeStamp(@NonNull BleMidiInputDevice device, int channel, int note, int velocity, long timeStamp);

    void onMidiNoteOffWithTimeStamp(@NonNull BleMidiInputDevice device, int channel, int note, int velocity, long timeStamp);
}
