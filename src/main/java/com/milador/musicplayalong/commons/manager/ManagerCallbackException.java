/*
 * Carries a message and the cause thrown inside a task listener callback.
 */
package com.milador.musicplayalong.commons.manager;

public class ManagerCallbackException extends MusicPlayAlongManagerException {
	public ManagerCallbackException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
