package com.milador.musicplayalong.player;

/**
 * A decoding stream that the native tempo and pitch processors pull their input from.
 */
public interface SoundStreamRunnable extends Runnable {
    /**
     * Up to length bytes of decoded audio; an empty array at the end of the stream.
     */
    byte[] readData(int length);
}
