/*
 * Static factories that build a SingleTask or a TransactionTask and attach its result listener.
 * The overloads taking retryTimes also set the retry budget. The other overloads leave it at 0,
 * and isRetryable then always returns false, so a failed task goes straight to notification.
 * Overloads with no action argument pass a null action.
 */
package com.milador.musicplayalong.commons.manager.task;

import com.milador.musicplayalong.commons.manager.TaskResultListener;

import java.util.concurrent.Callable;

/**
 * <p>
 * A utility of task , so far this is not a singleton
 * </p>
 *
 */
public final class TaskUtils {

	/**
	 * Only the static methods are meant for use, so no instance can be created.
	 */
	private TaskUtils() {
	}

	/**
	 * retryTimes must be above 0 for isRetryable to allow a retry. For example, with 2 the task
	 * may retry while its retried count is 0 or 1.
	 */
	public static final <T> SingleTask<T> obtainSigleTask(final String action, final Callable<T> callable,
			final TaskResultListener<T> listener, int retryTimes) {
		SingleTask<T> task = new SingleTask<T>(callable, action);
		task.setResultListener(listener);
		task.setRetryTimes(retryTimes);
		return task;
	}

	public static final <T> SingleTask<T> obtainSigleTask(final String action, final Callable<T> callable,
			final TaskResultListener<T> listener) {
		SingleTask<T> task = new SingleTask<T>(callable, action);
		task.setResultListener(listener);
		return task;
	}

	public static final <T> SingleTask<T> obtainSigleTask(final Callable<T> callable, final TaskResultListener<T> listener, int retryTimes) {
		SingleTask<T> task = new SingleTask<T>(callable);
		task.setResultListener(listener);
		task.setRetryTimes(retryTimes);
		return task;
	}

	public static final <T> SingleTask<T> obtainSigleTask(final Callable<T> callable, final TaskResultListener<T> listener) {
		SingleTask<T> task = new SingleTask<T>(callable);
		task.setResultListener(listener);
		return task;
	}

	/**
	 * This uses SingleTask's protected constructor, which can be reached because both classes
	 * share a package.
	 */
	public static final <T> SingleTask<T> obtainSigleTask(final Runnable runnable, final T result, final TaskResultListener<T> listener) {
		SingleTask<T> task = new SingleTask<T>(runnable, result);
		task.setResultListener(listener);
		return task;
	}

	public static final <T> SingleTask<T> obtainSigleTask(final Runnable runnable, final T result, final TaskResultListener<T> listener, int retryTimes) {
		SingleTask<T> task = new SingleTask<T>(runnable, result);
		task.setResultListener(listener);
		task.setRetryTimes(retryTimes);
		return task;
	}

	public static final <T> SingleTask<T> obtainSigleTask(final String action, final Runnable runnable, final T result,
			final TaskResultListener<T> listener) {
		SingleTask<T> task = new SingleTask<T>(runnable, result, action);
		task.setResultListener(listener);
		return task;
	}

	public static final <T> SingleTask<T> obtainSigleTask(final String action, final Runnable runnable, final T result,
			final TaskResultListener<T> listener, int retryTimes) {
		SingleTask<T> task = new SingleTask<T>(runnable, result, action);
		task.setResultListener(listener);
		task.setRetryTimes(retryTimes);
		return task;
	}

	/**
	 * The transaction starts with an empty queue, so steps must be added through appendTask before
	 * it runs. Otherwise runCalls returns null without setting COMPLETED.
	 */
	public static final <T> TransactionTask<T> obtainTransaction(TaskResultListener<T> listener) {
		TransactionTask<T> task = TransactionTask.createTransactionTask(null);
		task.setResultListener(listener);
		return task;
	}

	public static final <T> TransactionTask<T> obtainTransaction(String action, TaskResultListener<T> listener) {
		TransactionTask<T> task = TransactionTask.createTransactionTask(action);
		task.setResultListener(listener);
		return task;
	}

	public static final <T> TransactionTask<T> obtainTransaction(String action, TaskResultListener<T> listener, int retryTimes) {
		TransactionTask<T> task = TransactionTask.createTransactionTask(action);
		task.setResultListener(listener);
		task.setRetryTimes(retryTimes);
		return task;
	}

}
