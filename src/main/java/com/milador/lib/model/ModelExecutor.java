/*
 * Runs a model operation synchronously through execute, or asynchronously by handing it to a
 * MusicPlayAlongManager with a TaskResultListener and returning the queued task.
 */
package com.milador.lib.model;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;

public interface ModelExecutor {
    public <V> V execute() throws Exception;
    public <V> MusicPlayAlongTask<V> asyncExecute(String action, MusicPlayAlongManager source, TaskResultListener<V> taskResultListener) ;
    public <V> MusicPlayAlongTask<V> asyncExecute(MusicPlayAlongManager source, TaskResultListener<V> taskResultListener) ;
}
