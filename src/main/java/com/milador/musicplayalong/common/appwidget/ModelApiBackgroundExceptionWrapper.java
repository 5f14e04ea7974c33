/*
 * Forwards a background exception to a wrapped listener and hands back its answer; with no wrapped
 * listener it answers false.
 */
package com.milador.musicplayalong.common.appwidget;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.ModelApi;

public class ModelApiBackgroundExceptionWrapper implements ModelApi.OnBackgroundExceptionListener {

    private ModelApi.OnBackgroundExceptionListener wrappedListener;

    /**
     * Package-private, so only classes in this package can create the wrapper.
     */
    ModelApiBackgroundExceptionWrapper(ModelApi.OnBackgroundExceptionListener wrappedListener) {
        this.wrappedListener = wrappedListener;
    }

    @Override
    public boolean OnBackgroundException(ModelApi modelApi,
            MusicPlayAlongTask task, MusicPlayAlongManager musicPlayAlongManager, Throwable e) {
        if (wrappedListener != null) {
            boolean stop = wrappedListener.OnBackgroundException(modelApi, task, musicPlayAlongManager, e);
            // Returning stop when true and false otherwise gives the same value as the wrapped
            // call.
            if (stop) {
                return stop;
            }
        }
        return false;
    }
}
