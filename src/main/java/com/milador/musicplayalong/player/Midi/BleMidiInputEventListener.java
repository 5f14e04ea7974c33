/*
 * Adapter giving an empty body to every OnMidiInputEventListener callback, so a subclass overrides
 * only the events it handles and all others do nothing. BleMidiDevice's InputEventListener extends
 * it and overrides just the two timestamped note methods. Controllers, system messages and
 * RPN/NRPN events reach these no-op bodies.
 */
package com.milador.musicplayalong.player.Midi;

import android.support.annotation.NonNull;

/**
 * An object can listen to MIDI input events.
 */
class BleMidiInputEventListener implements OnMidiInputEventListener {
	/**
	 * Untimed and timestamped note callbacks are separate methods, so overriding one variant does
	 * not cover the other.
	 */
	@Override
	public void onMidiNoteOff(@NonNull BleMidiInputDevice device, int channel, int note, int velocity) {}

	@Override
	public void onMidiNoteOn(@NonNull BleMidiInputDevice device, int channel, int note, int velocity) {}

	@Override
	public void onMidiNoteOnWithTimeStamp(@NonNull BleMidiInputDevice device, int channel, int note, int velocity, long timeStamp) {}

	@Override
	public void onMidiNoteOffWithTimeStamp(@NonNull BleMidiInputDevice device, int channel, int note, int velocity, long timeStamp) {}

	@Override
	public void onMidiPolyphonicAftertouch(@NonNull BleMidiInputDevice device, int channel, int note, int pressure) {}

	@Override
	public void onMidiControlChange(@NonNull BleMidiInputDevice device, int channel, int function, int value) {}

	@Override
	public void onMidiProgramChange(@NonNull BleMidiInputDevice device, int channel, int program) {}

	@Override
	public void onMidiChannelAftertouch(@NonNull BleMidiInputDevice device, int channel, int pressure) {}

	@Override
	public void onMidiPitchWheel(@NonNull BleMidiInputDevice device, int channel, int amount) {}

	@Override
	public void onMidiSystemExclusive(@NonNull BleMidiInputDevice device, @NonNull byte[] systemExclusive) {}

	@Override
	public void onMidiTimeCodeQuarterFrame(@NonNull BleMidiInputDevice device, int timing) {}

	@Override
	public void onMidiSongSelect(@NonNull BleMidiInputDevice device, int song) {
	}

	@Override
	public void onMidiSongPositionPointer(@NonNull BleMidiInputDevice device, int position) {}

	@Override
	public void onMidiTuneRequest(@NonNull BleMidiInputDevice device) {}

	@Override
	public void onMidiTimingClock(@NonNull BleMidiInputDevice device) {}

	@Override
	public void onMidiStart(@NonNull BleMidiInputDevice device) {}

	@Override
	public void onMidiContinue(@NonNull BleMidiInputDevice device) {}

	@Override
	public void onMidiStop(@NonNull BleMidiInputDevice device) {}

	@Override
	public void onMidiActiveSensing(@NonNull BleMidiInputDevice device) {}

	@Override
	public void onMidiReset(@NonNull BleMidiInputDevice device) {}

	/**
	 * RPN and NRPN parameter number and value callbacks are also empty here, so a subclass must
	 * override them to receive those messages.
	 */
	@Override
	public void onRPNMessage(@NonNull BleMidiInputDevice device, int channel, int number, int value) {}

	@Override
	public void onNRPNMessage(@NonNull BleMidiInputDevice device, int channel, int number, int value) {}
}
