/*
 * Holds the log tag used by the MIDI classes' Log calls.
 */
package com.milador.musicplayalong.player.Midi;

public interface Constants {
    String TAG = "blemidi";
}
