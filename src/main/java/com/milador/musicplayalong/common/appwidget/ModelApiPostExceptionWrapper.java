package com.milador.musicplayalong.common.appwidget;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.ModelApi;

/**
 * Forwards the exception to the wrapped listener. It yields true only when that listener returns
 * true, and false when there is none.
 */
public class ModelApiPostExceptionWrapper implements ModelApi.PostExceptionListener {

    private ModelApi.PostExceptionListener l;

    public ModelApiPostExceptionWrapper(ModelApi.PostExceptionListener l) {
        this.l = l;
    }

    @Override
    public boolean postException(ModelApi modelApi, MusicPlayAlongTask task,
            MusicPlayAlongManager musicPlayAlongManager, Throwable e) {
        if (l != null) {
            boolean ret = l.postException(modelApi, task, musicPlayAlongManager, e);
            if (ret) {
                return ret;
            }
        }
        return false;
    }

}
