/*
 * Runs one Runnable or one Callable as a MusicPlayAlongTask and keeps that work, because a
 * FutureTask runs only once. createRetryTask builds an unrun copy with the same action, retry
 * budget, retried count and result listener.
 */
package com.milador.musicplayalong.commons.manager.task;

import java.util.concurrent.Callable;

/**
 * <p>
 * The single task , runs one runnable or one callable
 * </p>
 * 
 */
public class SingleTask<T> extends MusicPlayAlongTask<T> {
    /**
     * Each constructor sets either work or callee, never both, and createRetryTask reuses
     * whichever is set.
     */
    private Runnable work;
    private Callable<T> callee;
    private T result;

    public SingleTask(Callable<T> callable, String action) {
        super(callable, action);
        this.callee = callable;
    }

    public SingleTask(Runnable runnable, T result, String action) {
        super(runnable, result, action);
        this.work = runnable;
        this.result = result;
    }

    /**
     * A null action means isTheSameAction matches only a null argument.
     */
    public SingleTask(Callable<T> callable) {
        super(callable, null);
        this.callee = callable;
    }

    protected SingleTask(Runnable runnable, T result) {
        super(runnable, result, null);
        this.work = runnable;
        this.result = result;
    }

    public Runnable getWork() {
        return work;
    }

    public Callable<T> getCallee() {
        return callee;
    }

    @Override
    public MusicPlayAlongTask<T> createRetryTask() {
        SingleTask<T> retryTask = null;
        if (this.work != null) {
            retryTask = new SingleTask<T>(this.work, this.result, this.getAction());
        } else if (this.callee != null) {
            retryTask = new SingleTask<T>(this.callee, this.getAction());
        }
        // The copy starts in RETRY, so beforeExecute will not move it to PROCESSING.
        retryTask.setState(STATE_RETRY);
        retryTask.setRetryTimes(getRetryTimes());
        // The retried count is copied as it is; nothing here increases it.
        retryTask.setTetriedTimes(getRetriedTimes());
        retryTask.setResultListener(this.getResultListener());

        // The old task drops its thread and is marked RETRY, so the copy replaces it.
        setCurrentThread(null);
        setState(STATE_RETRY);

        return retryTask;
    }

}
