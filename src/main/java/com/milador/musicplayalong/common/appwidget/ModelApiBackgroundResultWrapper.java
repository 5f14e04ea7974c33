/*
 * Passes a background result with its code to a wrapped listener and returns that listener's
 * answer, or false when no listener was given.
 */
package com.milador.musicplayalong.common.appwidget;

import com.milador.lib.ui.ModelApi;

public class ModelApiBackgroundResultWrapper<T> implements ModelApi.OnBackgroundResultListener<T> {
    private ModelApi.OnBackgroundResultListener<T> wrappedListener;

    public ModelApiBackgroundResultWrapper(ModelApi.OnBackgroundResultListener<T> wrappedListener) {
        this.wrappedListener = wrappedListener;
    }

    @Override
    public boolean OnBackgroundResult(ModelApi modelApi, String code, T result) {
        if (wrappedListener != null) {
            boolean stop = wrappedListener.OnBackgroundResult(modelApi, code, result);
            // True is returned as is and false falls through, so the answer is unchanged.
            if (stop) {
                return stop;
            }
        }
        return false;
    }

}
