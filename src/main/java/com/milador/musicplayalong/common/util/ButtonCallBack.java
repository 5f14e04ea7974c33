/*
 * Callback with one method that receives a URL string.
 */
package com.milador.musicplayalong.common.util;

public interface ButtonCallBack {
	public void onCall(String url);
}
