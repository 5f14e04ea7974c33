/*
 * Callback that receives an error's type code, title and message text.
 */
package com.milador.musicplayalong.common.appwidget;

public interface UIErrorListener {

    public void onError(int errorType, String errorTitle, String errorMessage);
}
