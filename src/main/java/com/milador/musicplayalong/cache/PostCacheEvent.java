/*
 * Checked IOException subtype whose only state is its constructor's message.
 */
package com.milador.musicplayalong.cache;

import java.io.IOException;

public class PostCacheEvent extends IOException {

	public PostCacheEvent(String message) {
		super(message);
	}
}
