/*
 * An abstract audio output that is given a MediaSource and controlled by play, pause, flush and
 * volume ramps. process() returns an int, with two negative status codes defined here.
 */
package com.milador.musicplayalong.player;

public abstract class MediaOutput {

    public static final int MEDIA_OUTPUT_EOS = -1;
    public static final int MEDIA_OUTPUT_STR = -2;

    /**
     * Gets the audio session id.
     *
     * @return session id
     */
    abstract int getAudioSessionId();

    abstract void stopAndRelease();

    abstract int process();

    abstract void play();

    abstract void pause();

    abstract void flush();

    abstract long getRemainingBufferDuration();

    abstract void setMediaSource(MediaSource dataSource);

    abstract int rampUp(int duration);

    abstract int rampDown(int duration);

}
