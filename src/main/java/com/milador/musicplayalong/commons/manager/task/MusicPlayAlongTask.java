package com.milador.musicplayalong.commons.manager.task;

import android.text.TextUtils;

import com.milador.musicplayalong.commons.manager.TaskResultListener;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * <p>
 * The base task class of mplayalong task queue
 * </p>
 * 
 */
public abstract class MusicPlayAlongTask<T> extends FutureTask<T> {

    /**
     * The task state . There are 9 states replace each other in working flow .
     * <ul>
     * <li>New task</li>
     * <li>Pending task , the task is waiting to run</li>
     * <li>Pending rejected task , the task was pended then rejected</li>
     * <li>Processing task , the task is running</li>
     * <li>Completed task , the task is completed in a normal life cycle</li>
     * <li>Exception task , the task occured a exception, the task can retry
     * run</li>
     * <li>Waitting for command task , the task throwed a exception and waits
     * for a command</li>
     * <li>Retry task , this task is replaced by a new retry instance</li>
     * <li>Finish task , this task is no longer usable, flag task is done</li>
     * </ul>
     */
    public static final int STATE_NEW = 0;
    public static final int STATE_PENDING = 1;
    public static final int STATE_REJECTED = 2;
    public static final int STATE_PROCESSING = 3;
    public static final int STATE_COMPLETED = 4;
    public static final int STATE_EXCEPTION = 5;
    public static final int STATE_WATTING_FOR_COMMAND = 6;
    public static final int STATE_RETRY = 7;
    public static final int STATE_FINISH = 8;

    private boolean autoRetry;
    private long delay;
    private boolean willCancel;
    private final String action;

    private int currentRetry;
    private int retryTimes;
    private int retryWhenRejectedTimes;
    /*
     * The max retry times of rejected.
     */
    static final int REJECTED_TO_RETRY_TIMES = 3;
    private Thread currentThread;
    private Throwable exception;
    private TaskResultListener<T> resultListener;

    private int state;

    protected MusicPlayAlongTask(Callable<T> callable, String action) {
        super(callable);

        this.action = action;
    }

    protected MusicPlayAlongTask(Runnable runnable, T result, String action) {
        super(runnable, result);

        this.action = action;
    }

    /**
     * Counts rejections from 0; the third call returns 3, after which canRetryOnRejected is false.
     */
    public int increaseRetryTimesOnRejected() {
        retryWhenRejectedTimes += 1;
        return retryWhenRejectedTimes;
    }

    public boolean canRetryOnRejected() {
        return retryWhenRejectedTimes < REJECTED_TO_RETRY_TIMES;
    }

    public boolean isAutoRetry() {
        return autoRetry;
    }

    public void setAutoRetry(boolean autoRetry) {
        this.autoRetry = autoRetry;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * PENDING goes to PROCESSING, and COMPLETED goes to FINISH with the thread cleared. Other
     * states step by one, e.g. PROCESSING (3) to COMPLETED (4) or EXCEPTION (5) to
     * WATTING_FOR_COMMAND (6). FINISH never changes.
     */
    public final void nextState() {
        if (this.state == MusicPlayAlongTask.STATE_PENDING) {
            this.state = MusicPlayAlongTask.STATE_PROCESSING;
        } else if (this.state == MusicPlayAlongTask.STATE_COMPLETED) {
            this.state = MusicPlayAlongTask.STATE_FINISH;
            currentThread = null;
        } else if (this.state != MusicPlayAlongTask.STATE_FINISH) {
            this.state = state + 1;
        }
    }

    /**
     * FINISH is terminal here; any other state, COMPLETED included, can be moved to EXCEPTION.
     */
    public final void toExceptionState() {
        if (this.state != MusicPlayAlongTask.STATE_FINISH) {
            this.state = MusicPlayAlongTask.STATE_EXCEPTION;
        }
    }

    public final void toRejectedState() {
        if (this.state != MusicPlayAlongTask.STATE_FINISH) {
            this.state = MusicPlayAlongTask.STATE_REJECTED;
        }
    }

    public final boolean isRejected() {
        return this.state == MusicPlayAlongTask.STATE_REJECTED;
    }

    /**
     * Only an EXCEPTION task moves on; from any other state this does nothing.
     */
    public final void waittingForCommand() {
        if (this.state == MusicPlayAlongTask.STATE_EXCEPTION) {
            this.state = MusicPlayAlongTask.STATE_WATTING_FOR_COMMAND;
        }
    }

    public Thread getCurrentThread() {
        return currentThread;
    }

    public void setCurrentThread(Thread currentThread) {
        this.currentThread = currentThread;
    }

    public Throwable getException() {
        return exception;
    }

    /**
     * FutureTask also calls this when the wrapped work throws, so the stored throwable is the last
     * one set. Widens the protected superclass method to public.
     */
    @Override
    public void setException(Throwable e) {
        this.exception = e;
        super.setException(e);
    }

    /**
     * willCancel mirrors the last mayInterruptIfRunning argument and is set even when the
     * superclass cancel fails because the task is done; cancel(false) clears it.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        willCancel = mayInterruptIfRunning;
        return super.cancel(mayInterruptIfRunning);
    }

    public boolean willCancel() {
        return willCancel;
    }

    /**
     * Uses TextUtils.equals, so two null actions count as the same.
     */
    public boolean isTheSameAction(String action) {
        return TextUtils.equals(action, this.action);
    }

    public final long getDelay() {
        return delay;
    }

    public final void setDelay(long delay) {
        this.delay = delay;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public int getRetriedTimes() {
        return currentRetry;
    }

    public void setTetriedTimes(int retried) {
        currentRetry = retried;
    }

    /**
     * retryTimes 0 disables retries; with retryTimes 3, retried counts 0 to 2 allow a retry and 3
     * does not. Cancelled, COMPLETED and FINISH tasks never retry. This check does not raise the
     * retried count.
     */
    public boolean isRetryable() {
        return retryTimes > 0 && currentRetry < retryTimes && !isCancelled()
                && (state != MusicPlayAlongTask.STATE_FINISH && state != MusicPlayAlongTask.STATE_COMPLETED);
    }

    public String getAction() {
        return action;
    }

    public void setResultListener(TaskResultListener<T> taskResultListener) {
        this.resultListener = taskResultListener;
    }

    public TaskResultListener<T> getResultListener() {
        return resultListener;
    }

    /**
     * Implementations shown return a fresh task with the same action, listener and retry counts,
     * and mark this one RETRY.
     */
    public abstract MusicPlayAlongTask<T> createRetryTask();

}
