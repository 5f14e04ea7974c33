/*
 * Accepts audio bytes from a ByteBuffer; writeData returns an int result.
 */
package com.milador.musicplayalong.player;

import java.nio.ByteBuffer;

public interface MediaSink {
    int writeData(ByteBuffer inByteBuf);
}
