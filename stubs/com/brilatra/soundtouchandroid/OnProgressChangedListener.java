/*
 * Stand-in for SoundTouch for Android's OnProgressChangedListener (com.brilatra.soundtouchandroid,
 * not served by any registry): the callbacks of a SoundStreamAudioPlayer.
 */
package com.brilatra.soundtouchandroid;

public interface OnProgressChangedListener {
    void onProgressChanged(int track, double currentPercentage, long position);

    void onTrackEnd(int track);

    void onExceptionThrown(String string);
}
