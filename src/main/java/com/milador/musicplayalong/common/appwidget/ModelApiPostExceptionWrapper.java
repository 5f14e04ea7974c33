/*
 * Forwards a post-stage exception with its task and manager to a wrapped listener and returns that
 * listener's answer; a null wrapped listener yields false.
 */
package com.milador.musicplayalong.common.appwidget;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.ModelApi;

public class ModelApiPostExceptionWrapper implements ModelApi.PostExceptionListener {

    private ModelApi.PostExceptionListener wrappedListener;

    public ModelApiPostExceptionWrapper(ModelApi.PostExceptionListener wrappedListener) {
        this.wrappedListener = wrappedListener;
    }

    @Override
    public boolean postException(ModelApi modelApi, MusicPlayAlongTask task,
            MusicPlayAlongManager musicPlayAlongManager, Throwable e) {
        if (wrappedListener != null) {
            // The value comes back as the wrapped listener gave it: true directly, false through
            // the final return.
            boolean ret = wrappedListener.postException(modelApi, task, musicPlayAlongManager, e);
            if (ret) {
                return ret;
            }
        }
        return false;
    }

}
