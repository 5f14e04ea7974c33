/*
 * Adapts a ModelExecutor to Callable: the first call runs execute and returns its result cast to
 * V, then drops the executor so any later call returns null.
 */
package com.milador.lib.model.manager;

import com.milador.lib.model.ModelExecutor;

import java.util.concurrent.Callable;

@SuppressWarnings({
        "rawtypes", "unchecked"
})
public class ExecutionWorker<V> implements Callable{
    private ModelExecutor executor;

    public ExecutionWorker(ModelExecutor executor){
        this.executor = executor;
    }

    @Override
    public V call() throws Exception{
        V v = null;
        if(executor != null){
            v = (V)executor.execute();
            executor = null;
        }

        return v;
    }
}
