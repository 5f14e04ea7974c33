/*
 * Manager-level subtype of the library exception that offers the same four constructors and
 * inherits the error code and formatted message.
 */
package com.milador.musicplayalong.commons.manager;

public class MusicPlayAlongManagerException extends MusicPlayAlongLibException {

	public MusicPlayAlongManagerException() {
	}

	public MusicPlayAlongManagerException(String detailMessage) {
		super(detailMessage);
	}

	public MusicPlayAlongManagerException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

	public MusicPlayAlongManagerException(Throwable throwable) {
		super(throwable);
	}
}
