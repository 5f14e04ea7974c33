/*
 * Unchecked exception that carries only a message, for sound stream failures.
 */
package com.milador.musicplayalong.player;

public class SoundStreamRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -772966743102678592L;

	public SoundStreamRuntimeException(String message) {
		super(message);
	}

}
