/*
 * Callable given to FutureTask for a TransactionTask; call delegates to runCalls on the task
 * attached by the TransactionTask constructor, and returns null if no task was attached.
 */
package com.milador.lib.model.manager.task;

import java.util.concurrent.Callable;

public class TransactionCallable<T> implements Callable<T> {
	private TransactionTask<T> task;

	void setTask(TransactionTask<T> task) {
		this.task = task;
	}

	@Override
	public T call() throws Exception {
		if (task != null) {
			return task.runCalls();
		}

		return null;
	}
}
