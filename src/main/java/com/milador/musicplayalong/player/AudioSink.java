/*
 * Declares an output endpoint that takes byte or short sample buffers and can be closed or
 * aborted.
 */
package com.milador.musicplayalong.player;

import java.io.IOException;

public interface AudioSink {
    void close() throws IOException;

    void abort();

    int write(byte[] buffer, int offset, int length) throws IOException;

    int write(short[] buffer, int offset, int length) throws IOException;
}
