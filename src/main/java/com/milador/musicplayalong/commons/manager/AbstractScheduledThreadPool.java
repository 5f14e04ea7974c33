/*
 * Extends the scheduled executor so that every future it creates is wrapped in a DecoraterTask
 * that still points to the submitted MusicPlayAlongTask, which lets pool hooks recover the task
 * from a queued future. Both decorateTask overrides log their input, test it with
 * isMusicPlayAlongTask and build the wrapper. Plain runnables and callables get a null original
 * task. The wrapper forwards scheduling, running, cancellation and result calls to the future the
 * superclass built. A manager and an execute listener come in through package-private setters and
 * are kept in protected fields for subclasses.
 */
package com.milador.musicplayalong.commons.manager;

import android.util.Log;

import com.milador.musicplayalong.commons.manager.task.MusicPlayAlongTask;

import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

abstract class AbstractScheduledThreadPool extends ScheduledThreadPoolExecutor {
	protected AbstractScheduledThreadPool(int corePoolSize,
			RejectedExecutionHandler handler) {
		super(corePoolSize, handler);
	}

	protected AbstractScheduledThreadPool(int corePoolSize) {
		super(corePoolSize);
	}

	/**
	 * Both fields start null and stay null until the matching setter is called, so subclass code
	 * reading them has to allow for null.
	 */
	protected MusicPlayAlongManager manager;
	protected ThreadExecuteListener executeListener;

	void setMusicPlayAlongManager(MusicPlayAlongManager manager) {
		this.manager = manager;
	}

	void setThreadExecuteListener(ThreadExecuteListener listener) {
		this.executeListener = listener;
	}

	protected boolean isMusicPlayAlongTask(Runnable r) {
		return (r instanceof MusicPlayAlongTask);
	}

	protected boolean isMusicPlayAlongTask(Callable c) {
		return (c instanceof MusicPlayAlongTask);
	}

	@Override
	protected <V> RunnableScheduledFuture<V> decorateTask(Runnable r,
			RunnableScheduledFuture<V> task) {
		Log.i(MusicPlayAlongManager.LOG_TAG, "decorateTask, r :" + r);

		DecoraterTask<V> decorater = null;
		// A submitted runnable that is also a MusicPlayAlongTask keeps its typed reference, and
		// the unchecked cast depends on this instanceof test.
		if (isMusicPlayAlongTask(r))
			decorater = new DecoraterTask<V>((MusicPlayAlongTask<V>) r, task);
		else
			decorater = new DecoraterTask<V>(null, task);
		Log.i(MusicPlayAlongManager.LOG_TAG, "decorateTask, decorater :"
				+ decorater);
		return decorater;
	}

	@Override
	protected <V> RunnableScheduledFuture<V> decorateTask(Callable<V> c,
			RunnableScheduledFuture<V> task) {
		Log.i(MusicPlayAlongManager.LOG_TAG, "decorateTask, c :" + c);
		DecoraterTask<V> decorater = null;
		if (isMusicPlayAlongTask(c))
			decorater = new DecoraterTask<V>((MusicPlayAlongTask<V>) c, task);
		else
			decorater = new DecoraterTask<V>(null, task);
		Log.i(MusicPlayAlongManager.LOG_TAG, "decorateTask, decorater :"
				+ decorater);

		return decorater;
	}

	// Wraps the scheduled future while keeping a reference to the original task
	static class DecoraterTask<T> implements RunnableScheduledFuture<T> {
		/**
		 * This is null when the submitted work was not a MusicPlayAlongTask, so callers of
		 * getOrgTask must check for null.
		 */
		private MusicPlayAlongTask<T> orgTask;
		private RunnableScheduledFuture<T> scheduledFuture;

		@SuppressWarnings("unchecked")
		DecoraterTask(MusicPlayAlongTask t, RunnableScheduledFuture scheduledFuture) {
			this.orgTask = t;
			this.scheduledFuture = scheduledFuture;
		}

		MusicPlayAlongTask<T> getOrgTask() {
			return orgTask;
		}

		@Override
		public long getDelay(TimeUnit unit) {
			return this.scheduledFuture.getDelay(unit);
		}

		@Override
		public void run() {
			// Running the wrapper runs the superclass future, which executes the submitted work
			// and records its result or exception for get.
			this.scheduledFuture.run();
		}

		@Override
		public boolean isPeriodic() {
			return this.scheduledFuture.isPeriodic();
		}

		@Override
		public int compareTo(Delayed another) {
			// Ordering in the delay queue is decided by the wrapped future's compareTo, with the
			// other queued element passed through unchanged.
			return this.scheduledFuture.compareTo(another);
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return this.scheduledFuture.cancel(mayInterruptIfRunning);
		}

		@Override
		public boolean isCancelled() {
			return this.scheduledFuture.isCancelled();
		}

		@Override
		public boolean isDone() {
			return this.scheduledFuture.isDone();
		}

		@Override
		public T get() throws InterruptedException, ExecutionException {
			return this.scheduledFuture.get();
		}

		@Override
		public T get(long timeout, TimeUnit unit) throws InterruptedException,
				ExecutionException, TimeoutException {
			return this.scheduledFuture.get(timeout, unit);
		}
	}
}
