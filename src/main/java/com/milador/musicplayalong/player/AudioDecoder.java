/*
 * Declares the decoder operations the player relies on: chunk-by-chunk decoding, reading the last
 * chunk, seeking, format queries and end-of-stream tracking.
 */
package com.milador.musicplayalong.player;

import java.io.IOException;

public interface AudioDecoder {
    void close();

    int getChannels() throws IOException;

    byte[] getLastChunk();

    int getSamplingRate() throws IOException;

    long getDuration();

    long getPlayedDuration();

    boolean decodeChunk();

    void resetEOS();

    boolean sawOutputEOS();

    long seek(long pts, boolean flush);
}
