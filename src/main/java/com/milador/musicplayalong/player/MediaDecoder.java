/*
 * An abstract decoded-audio source that adds format queries, seeking, a stop time, release, and
 * per-track volume, pan and enable controls to MediaSource reads.
 */
package com.milador.musicplayalong.player;

abstract class MediaDecoder implements MediaSource {
    abstract long getDuration();
    abstract int getChannels();
    abstract int getSamplingRate();
    abstract int getBytesPerSample();

    abstract long seek(long time);
    abstract void setStopTime(long time);
    abstract boolean isReady();
    abstract void stopAndRelease();

    abstract int getTrackCount();
    abstract void setVolume(int track, float volume);
    abstract float getVolume(int track);
    abstract void setPan(int track, float pan);
    abstract void setEnabled(int track, boolean enabled);
    abstract boolean isEnabled(int track);
}
