package com.milador.musicplayalong.player.Midi;

/**
 * To make BLE MIDI devices compatible with native MIDI input devices.
 */
interface BleMidiInputDevice {
	/**
	 * Identity handed to input event listeners; the address tags note events.
	 */
	String getName();
	String getAddress();
}
