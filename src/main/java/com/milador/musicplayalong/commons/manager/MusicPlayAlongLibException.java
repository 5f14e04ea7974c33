/*
 * Base checked exception of the library, adding an error code and a formatted message to the
 * standard message and cause. Both extras are set only through their setters, so the code defaults
 * to 0 and the formatted message to null.
 */
package com.milador.musicplayalong.commons.manager;

public class MusicPlayAlongLibException extends Exception {
	private int errorCode;
	private String formatedMessage;
	public MusicPlayAlongLibException() {
	}

	public MusicPlayAlongLibException(String detailMessage) {
		super(detailMessage);
	}

	public MusicPlayAlongLibException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public MusicPlayAlongLibException(Throwable throwable) {
		super(throwable);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getFormatedMessage() {
		return formatedMessage;
	}

	public void setFormatedMessage(String formatedMessage) {
		this.formatedMessage = formatedMessage;
	}
}
