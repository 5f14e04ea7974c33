/*
 * Runs one Callable, or one Runnable with a fixed result, and keeps a reference to whichever it
 * was given so createRetryTask can wrap the same work in a new SingleTask. The copy starts in
 * STATE_RETRY with the original's action, listener and retry counters, and the original is also
 * moved to STATE_RETRY.
 */
package com.milador.lib.model.manager.task;

import java.util.concurrent.Callable;

/**
 * 請使用{@link TaskUtils}來產生task實體.<br>
 * 單一task，只會做指定的一件事情。
 * */
public class SingleTask<T> extends MusicPlayAlongTask<T> {
	/**
	 * Each constructor sets either work or callee and leaves the other null, and createRetryTask
	 * uses this to pick the matching constructor.
	 */
	private Runnable work;
	private T result;
	private Callable<T> callee;

	public SingleTask(Callable<T> callee, String action) {
		super(callee, action);
		this.callee = callee;
	}

	public SingleTask(Runnable runnable, T result, String action) {
		super(runnable, result, action);
		work = runnable;
		this.result = result;
	}

	public SingleTask(Callable<T> callee) {
		super(callee, null);
		this.callee = callee;
	}

	protected SingleTask(Runnable runnable, T result) {
		super(runnable, result, null);
		work = runnable;
		this.result = result;
	}

	public Runnable getWork() {
		return work;
	}

	public Callable<T> getCallee() {
		return callee;
	}

	public MusicPlayAlongTask<T> createRetryTask() {
		final SingleTask<T> task;
		if (work != null) {
			task = new SingleTask<T>(work, result, getAction());
		} else if (callee != null) {
			task = new SingleTask<T>(callee, getAction());
		} else {
			task = null;
		}

		task.setState(MusicPlayAlongTask.STATE_RETRY);
		task.setRetryTimes(getRetryTimes());
		// The retried count is copied unchanged; this method does not increment it.
		task.setTetriedTimes(getRetriedTimes());
		task.setResultListener(getResultListener());
		// After the copy is built, the original gives up its thread reference and is marked as
		// retried.
		setCurrentThread(null);
		setState(MusicPlayAlongTask.STATE_RETRY);

		return task;
	}
}
