/*
 * An abstract audio stage that is handed an upstream MediaSource and is itself one, with settable
 * tempo and pitch in semitones.
 */
package com.milador.musicplayalong.player;

public abstract class MediaProcessor implements MediaSource {

    abstract String getVersion();

    abstract boolean isEnabled();
    abstract float getTempo();
    abstract float getPitchSemi();

    abstract void setTempo(float tempo);
    abstract void setPitchSemi(float pitch);

    abstract void flush();
    abstract void stopAndRelease();

    abstract void setMediaSource(MediaSource mediaSource);
    abstract long getCurrentTime();
}
