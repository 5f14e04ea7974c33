/*
 * Exception for a response whose status reports failure, carrying the server's exception pairs as
 * extra data; getMessage returns the formatted message, not the fixed constructor text.
 */
package com.milador.musicplayalong.api;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;

import java.util.List;

public class GartetorApiFailureExceptionV3 extends MusicPlayAlongAPIException {
	private List<PackedData.ExceptionPair> extra;

	public GartetorApiFailureExceptionV3() {
		super("The API responds failure status, please references error codes.");
	}

	public GartetorApiFailureExceptionV3(Throwable throwable) {
		super(throwable);
	}

	@Override
	public String getMessage() {
		return getFormatedMessage();
	}

	public List<PackedData.ExceptionPair> getExtra() {
		return extra;
	}

	public void setExtra(List<PackedData.ExceptionPair> extra) {
		this.extra = extra;
	}


}
