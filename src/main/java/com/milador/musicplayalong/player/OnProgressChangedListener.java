/*
 * Extends the audio library's progress listener with callbacks for track end, per-title progress
 * with milliseconds, and error messages.
 */
package com.milador.musicplayalong.player;

public interface OnProgressChangedListener extends com.brilatra.soundtouchandroid.OnProgressChangedListener {
    void onTrackEnd(int trackIndex);
    void onProgressChanged(int musicTitleIndex, double progress, long millis);
    void onExceptionThrown(String msg);
}
