/*
 * Raised when a response reports failure together with an unusable access token; it is created
 * with error code 9.
 */
package com.milador.musicplayalong.commons.api;

import com.milador.lib.model.api.MusicPlayAlongAPIException;

public class UnavailableTokenIdException extends MusicPlayAlongAPIException {

	public UnavailableTokenIdException(String detailMessage) {
		super(detailMessage);
		setErrorCode(9);
	}

}// The end exception
