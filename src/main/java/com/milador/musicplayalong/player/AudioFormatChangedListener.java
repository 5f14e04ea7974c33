/*
 * Callback that receives a new sampling rate and channel count and may throw IOException.
 */
package com.milador.musicplayalong.player;

import java.io.IOException;

public interface AudioFormatChangedListener {
    void onAudioFormatChanged(int samplingRate, int channels) throws IOException;
}
