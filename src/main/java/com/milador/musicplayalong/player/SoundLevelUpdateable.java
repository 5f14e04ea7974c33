/*
 * Receives audio level readings: a peak and an RMS value.
 */
package com.milador.musicplayalong.player;

public interface SoundLevelUpdateable {
    void setPeakValue(int v);
    void setRmsValue(int v);
}
