/*
 * Wraps a Callable or a Runnable in a FutureTask and adds the bookkeeping a manager needs around
 * it: a numeric state, the thread running it, a delay, a result listener, an action string for
 * matching tasks, and counters for rejection retries and failure retries. Callers move the state
 * with nextState, toExceptionState, toRejectedState and waittingForCommand. They check isRetryable
 * before asking a subclass's createRetryTask for a fresh copy, because a FutureTask cannot be run
 * again once it is done. setException and cancel are overridden so the failure and the interrupt
 * flag stay readable after FutureTask has consumed them.
 */
package com.milador.lib.model.manager.task;

import android.text.TextUtils;

import com.milador.lib.model.manager.TaskResultListener;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public abstract class MusicPlayAlongTask<T> extends FutureTask<T> {
	/**
	 * Limit for retries after rejection: canRetryOnRejected stays true while the counter is 0, 1
	 * or 2, so the third call to increaseRetryTimesOnRejected uses it up.
	 */
	static final int REJECTED_TO_RETRY_TIMES = 3;
	/**
	 * The state codes are ordered so that nextState can step with state++; for example STATE_NEW
	 * (0) becomes STATE_PENDING (1).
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
	private int state;
	private Thread currentThread;
	private long delay;
	private TaskResultListener<T> resultListener;
	private final String action;
	private int retryWhenRejectedTimes;

	/** 要重試幾次 */
	private int retryTimes;
	/** 已經重試過幾次 */
	private int currentRetry;
	/** 執行時發生的Exception */
	private Throwable exception;
	private boolean willCancel;
	private boolean autoRetry;

	protected MusicPlayAlongTask(Callable<T> callable, String action) {
		super(callable);
		this.action = action;
	}

	protected MusicPlayAlongTask(Runnable runnable, T result, String action) {
		super(runnable, result);
		this.action = action;
	}

	public int increaseRetryTimesOnRejected() {
		return ++retryWhenRejectedTimes;
	}

	public boolean canRetryOnRejected() {
		return retryWhenRejectedTimes < REJECTED_TO_RETRY_TIMES;
	}

	public boolean isAutoRetry() {
		return autoRetry;
	}

	/**
	 * 設定這次的task是否自動重做。
	 * 
	 * @param autoRetry
	 *            是否讓ThreadPool自行決定如果發生Exception時要不要重做。
	 * */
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
	 * 進入下一個state.
	 * */
	public final void nextState() {
		// PENDING jumps directly to PROCESSING, because state++ from PENDING (1) would land on
		// REJECTED (2).
		if (state == STATE_PENDING) {
			// 如果Task被啟動了，狀態會切成processing.
			state = STATE_PROCESSING;
		}

		else if (state == STATE_COMPLETED) {
			// 在completed之後，會到finished，然後把CurrentThread砍了
			state = STATE_FINISH;
			// The worker thread reference is dropped once the task has passed completion.
			currentThread = null;
		} else if (state != STATE_FINISH) {
			// Every other non-final state advances by one, for example REJECTED (2) to PROCESSING
			// (3), EXCEPTION (5) to WATTING_FOR_COMMAND (6), and RETRY (7) to FINISH (8); FINISH
			// never changes here.
			state++;
		}
	}

	public final void toExceptionState() {
		// FINISH is not overwritten, so a finished task keeps its final state even if an error is
		// reported late.
		if (state != STATE_FINISH) {
			state = STATE_EXCEPTION;
		}
	}

	public final void toRejectedState() {
		if (state != STATE_FINISH) {
			state = STATE_REJECTED;
		}
	}

	public final boolean isRejected() {
		return state == STATE_REJECTED;
	}

	public final void waittingForCommand() {
		// The state moves only from EXCEPTION; in any other state this call leaves the state as it
		// is.
		if (state == STATE_EXCEPTION) {
			this.state = STATE_WATTING_FOR_COMMAND;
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

	@Override
	public void setException(Throwable t) {
		// The throwable is kept here before FutureTask stores it, so getException can return it
		// without calling get().
		exception = t;
		super.setException(t);
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// The flag is recorded even when super.cancel returns false because the task had already
		// completed.
		willCancel = mayInterruptIfRunning;
		return super.cancel(mayInterruptIfRunning);
	}

	public boolean willCancel() {
		return willCancel;
	}

	public boolean isTheSameAction(String action) {
		// TextUtils.equals treats two nulls as equal, so a task built without an action matches a
		// query for a null action.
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

	public boolean isRetryable() {
		// A retry needs a positive budget, attempts left, no cancellation and a state that is
		// neither COMPLETED nor FINISH; for example retryTimes 3 with currentRetry 3 gives false.
		return retryTimes > 0 && currentRetry < retryTimes && !isCancelled()
		&& (state != STATE_FINISH && state != MusicPlayAlongTask.STATE_COMPLETED);
	}

	public abstract MusicPlayAlongTask<T> createRetryTask();

	public String getAction() {
		return action;
	}

	public void setResultListener(TaskResultListener<T> listener) {
		resultListener = listener;
	}

	public TaskResultListener<T> getResultListener() {
		return resultListener;
	}
}
