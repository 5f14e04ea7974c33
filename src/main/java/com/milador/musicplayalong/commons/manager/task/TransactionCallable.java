package com.milador.musicplayalong.commons.manager.task;

import java.util.concurrent.Callable;

/**
 * <p>
 * The callable of a transaction. Once a callable has been assigned to the work
 * , the thread work will hold a transaction task and shift all calls to the
 * task.
 * </p>
 * 
 */
public class TransactionCallable<T> implements Callable<T> {

    /**
     * Bound by the TransactionTask constructor; using this callable in another transaction rebinds
     * it.
     */
    private TransactionTask<T> task;

    void setTask(TransactionTask<T> task) {
        this.task = task;
    }

    @Override
    public T call() throws Exception {
        // Returns null when no transaction is bound.
        return task != null ? task.runCalls() : null;
    }
}
