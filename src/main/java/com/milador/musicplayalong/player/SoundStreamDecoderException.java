/*
 * Checked exception that carries only a detail message.
 */
package com.milador.musicplayalong.player;

public class SoundStreamDecoderException extends Exception {
    public SoundStreamDecoderException(String detailMessage) {
        super(detailMessage);
    }
}
