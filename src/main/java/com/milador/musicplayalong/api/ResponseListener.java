/*
 * Single-method callback through which an int status is delivered to the caller.
 */
package com.milador.musicplayalong.api;

public interface ResponseListener {
	public void onResult(int status);
}
