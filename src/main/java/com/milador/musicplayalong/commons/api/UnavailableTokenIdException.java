package com.milador.musicplayalong.commons.api;

public class UnavailableTokenIdException extends MusicPlayAlongAPIException {

	public UnavailableTokenIdException(String detailMessage) {
		super(detailMessage);
		// This exception always carries error code 9.
		setErrorCode(9);
	}

}// The end exception
