/*
 * Base for background workers run as Callable, holding the context they run against and an
 * optional token id set after construction.
 */
package com.milador.musicplayalong.commons.appmodel;

import android.content.Context;

import java.util.concurrent.Callable;

public abstract class BaseModelWorker<V> implements Callable {
	protected Context context;
	private String tokenId;

	protected BaseModelWorker(Context appCtx) {
		context = appCtx;
	}
	
	protected void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}

	protected String getTokenId() {
		return tokenId;
	}

}
