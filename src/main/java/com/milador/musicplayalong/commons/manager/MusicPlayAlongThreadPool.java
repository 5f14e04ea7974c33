package com.milador.musicplayalong.commons.manager;

import android.util.Log;

import com.milador.musicplayalong.commons.manager.task.MusicPlayAlongTask;
import com.milador.musicplayalong.commons.manager.task.SingleTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool that moves each MusicPlayAlongTask through its states around the run and triggers
 * completion or error notification.
 */
class MusicPlayAlongThreadPool extends ThreadPoolExecutor {

	private ThreadExecuteListener executeListener;
	private MusicPlayAlongManager manager;

	MusicPlayAlongThreadPool(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
				threadFactory);
	}

	MusicPlayAlongThreadPool(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	void setThreadExecuteListener(ThreadExecuteListener listener) {
		this.executeListener = listener;
	}

	void setMusicPlayAlongManager(MusicPlayAlongManager mgr) {
		this.manager = mgr;
	}

	@SuppressWarnings("rawtypes")
	private MusicPlayAlongTask<?> isMusicPlayAlongTask(Runnable r) {
		return (r instanceof MusicPlayAlongTask) ? (MusicPlayAlongTask) r
				: null;
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		Log.d(MusicPlayAlongManager.LOG_TAG,
				"single task ...in thread pool after execute ");
		MusicPlayAlongTask<?> task = isMusicPlayAlongTask(r);
		Log.d(MusicPlayAlongManager.LOG_TAG,
				"single task ...in thread pool after execute , test cancel : "
						+ (task != null && task.willCancel()) + ", task:" + task);
		// Non-task work and tasks marked to cancel skip every state change and notification.
		if (task == null || (task != null && task.willCancel())) {
			super.afterExecute(r, t);
			return;
		}

		if (executeListener != null)
			executeListener.performFinishingExecuteTask(task, t);

		// Only a task left in state PROCESSING after its run is advanced. A pool throwable or a recorded
		// task exception sends it to the exception state instead.
		if (task != null && !task.willCancel()
				&& task.getState() == MusicPlayAlongTask.STATE_PROCESSING) {
			if (t == null && task.getException() == null) {
				Log.d(MusicPlayAlongManager.LOG_TAG,
						"single task ...in thread pool completed ");
				task.nextState();
			} else {
				Log.d(MusicPlayAlongManager.LOG_TAG,
						"single task ...in thread pool error t = " + t
								+ ", e=" + task.getException());
				// An exception already recorded on the task takes precedence over the pool's
				// throwable.
				if (t != null && task.getException() == null)
					task.setException(t);
				task.toExceptionState();
				// A retryable failure goes to state RETRY with its retry count raised by one, then is
				// handed to autoRetry. Otherwise only single tasks get an error notification here.
				if (task.isRetryable()) {
					task.setState(MusicPlayAlongTask.STATE_RETRY);
					task.setTetriedTimes(task.getRetriedTimes() + 1);
					if (executeListener != null)
						executeListener.autoRetry(task);
				} else if (task instanceof SingleTask) {
					MusicPlayAlongWorkingNotifier notifier = new MusicPlayAlongWorkingNotifier();
					notifier.notify(task, manager);
				}

			}
		}

		super.afterExecute(r, t);

		if (executeListener != null)
			executeListener.closeFinishingExecuteTask(task, t);

		// Completion is notified after closeFinishingExecuteTask, and only for single tasks that
		// reached state COMPLETED.
		if ((task instanceof SingleTask)
				&& task.getState() == MusicPlayAlongTask.STATE_COMPLETED
				&& !task.willCancel()) {
			Log.d(MusicPlayAlongManager.LOG_TAG,
					"single task completed...finishing and notify listener ........... ");
			MusicPlayAlongWorkingNotifier notifier = new MusicPlayAlongWorkingNotifier();
			notifier.notify(task, manager);
		}

		return;
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		Log.d(MusicPlayAlongManager.LOG_TAG,
				"single task ...in thread pool before execute " + r);
		MusicPlayAlongTask<?> task = isMusicPlayAlongTask(r);
		if (task == null || (task != null && task.willCancel())) {
			super.beforeExecute(t, r);
			return;
		}

		if (executeListener != null)
			executeListener.performStartingExecuteTask(t, task);

		// Only a task in state PENDING records its worker thread and advances. The thread is stored
		// before the state moves.
		if (task != null && !task.willCancel()
				&& task.getState() == MusicPlayAlongTask.STATE_PENDING) {
			task.setCurrentThread(t);
			task.nextState();
		}

		super.beforeExecute(t, r);
	}
}
