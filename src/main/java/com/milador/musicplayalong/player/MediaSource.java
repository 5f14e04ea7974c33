/*
 * A pull interface for audio bytes; reads return a count or a negative status code.
 */
package com.milador.musicplayalong.player;

import java.nio.ByteBuffer;

public interface MediaSource {
    int MEDIA_SOURCE_EOS = -1;
    int MEDIA_SOURCE_STR = -2;

    int readData(byte[] sampleBuf);
    int readData(ByteBuffer outByteBuf);
}
