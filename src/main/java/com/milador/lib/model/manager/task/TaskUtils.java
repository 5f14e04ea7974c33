/*
 * Static factories that build SingleTask and TransactionTask instances with a result listener
 * already attached and, in some overloads, an action and a retry count. Overloads without an
 * action pass null, so these tasks match only a null action in isTheSameAction. Overloads without
 * a retry count leave retryTimes at 0, which makes isRetryable false. queueSingleTask also hands
 * the new task to a MusicPlayAlongManager through addTask.
 */
package com.milador.lib.model.manager.task;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;

import java.util.concurrent.Callable;

public final class TaskUtils {

	/**
	 * The private constructor keeps the class from being instantiated.
	 */
	private TaskUtils() {

	}

	/**
	 * Builds a task with no action and no retries, then queues it; the instance returned is the
	 * same one passed to addTask, so the caller can cancel or inspect it.
	 */
	public static final <T> MusicPlayAlongTask<T> queueSingleTask(
			MusicPlayAlongManager manager, Callable<T> work,
			TaskResultListener<T> listener) {
		MusicPlayAlongTask<T> task = obtainSigleTask(work, listener);
		manager.addTask(task);
		return task;
	}

	public static final <T> SingleTask<T> obtainSigleTask(String action,
			Callable<T> work, TaskResultListener<T> listener, int retry) {
		SingleTask<T> task = new SingleTask<T>(work, action);
		task.setResultListener(listener);
		// retry sets the budget that isRetryable checks; for example, retry 2 allows a retry while
		// getRetriedTimes is 0 or 1.
		task.setRetryTimes(retry);
		return task;
	}

	public static final <T> SingleTask<T> obtainSigleTask(String action,
			Callable<T> work, TaskResultListener<T> listener) {
		SingleTask<T> task = new SingleTask<T>(work, action);
		task.setResultListener(listener);
		return task;
	}

	public static final <T> SingleTask<T> obtainSigleTask(Callable<T> work,
			TaskResultListener<T> listener, int retry) {
		SingleTask<T> task = new SingleTask<T>(work);
		task.setResultListener(listener);
		task.setRetryTimes(retry);
		return task;
	}

	public static final <T> SingleTask<T> obtainSigleTask(Callable<T> work,
			TaskResultListener<T> listener) {
		SingleTask<T> task = new SingleTask<T>(work);
		task.setResultListener(listener);
		return task;
	}

	public static final <T> SingleTask<T> obtainSigleTask(Runnable work,
			T result, TaskResultListener<T> listener) {
		// This overload uses SingleTask's protected constructor, which is reachable because
		// TaskUtils is in the same package.
		SingleTask<T> task = new SingleTask<T>(work, result);
		task.setResultListener(listener);
		return task;
	}

	public static final <T> SingleTask<T> obtainSigleTask(Runnable work,
			T result, TaskResultListener<T> listener, int retry) {
		SingleTask<T> task = new SingleTask<T>(work, result);
		task.setResultListener(listener);
		task.setRetryTimes(retry);
		return task;
	}

	public static final <T> SingleTask<T> obtainSigleTask(String action,
			Runnable work, T result, TaskResultListener<T> listener) {
		SingleTask<T> task = new SingleTask<T>(work, result, action);
		task.setResultListener(listener);
		return task;
	}

	public static final <T> SingleTask<T> obtainSigleTask(String action,
			Runnable work, T result, TaskResultListener<T> listener, int retry) {
		SingleTask<T> task = new SingleTask<T>(work, result, action);
		task.setResultListener(listener);
		task.setRetryTimes(retry);
		return task;
	}

	/**
	 * 產生一個沒有指定action的{@link TransactionTask}
	 * */
	public static final <T> TransactionTask<T> obtainTransaction(
			TaskResultListener<T> listener) {
		// The transaction starts with an empty queue; if no step is added with appendTask,
		// runCalls returns null.
		TransactionTask<T> task = TransactionTask.createTransactionTask(null);
		task.setResultListener(listener);
		return task;
	}

	public static final <T> TransactionTask<T> obtainTransaction(String action,
			TaskResultListener<T> listener) {
		TransactionTask<T> task = TransactionTask.createTransactionTask(action);
		task.setResultListener(listener);
		return task;
	}

	public static final <T> TransactionTask<T> obtainTransaction(String action,
			TaskResultListener<T> listener, int retry) {
		TransactionTask<T> task = TransactionTask.createTransactionTask(action);
		task.setResultListener(listener);
		// A retry count is set on the transaction as a whole, and a retry copy replays every step.
		task.setRetryTimes(retry);
		return task;
	}
}
