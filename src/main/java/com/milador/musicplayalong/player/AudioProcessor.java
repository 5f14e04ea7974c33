/*
 * Declares a tempo and pitch processor: type constants for its implementations, output pulled
 * through getBytes, format and track queries, tempo and semitone setters, and buffer clearing.
 */
package com.milador.musicplayalong.player;

public interface AudioProcessor {
    int TYPE_MEDIA_PLAYER = 0;
    int TYPE_SOUND_TOUCH = 1;
    int TYPE_ZTX = 2;

    void finish();

    int getBytes(byte[] buffer);

    int getChannels();

    int getSamplingRate();

    int getTrackId();

    void setSettings(int param1, int param2, int param3);

    float getTempo();

    float getPitchSemi();

    void setEnabled(boolean enabled);

    void setTempo(float variateVal);

    void setPitchSemi(float variateVal);

    void clearBuffer();

    String getVersion();
}
