/*
 * Runs a queue of Callables in order inside one FutureTask, moving each finished step from tasks
 * to ranTasks. The TransactionCallable made in createTransactionTask is bound back to this task in
 * the constructor, so running the FutureTask calls runCalls. The first step that throws stops the
 * run: the error is recorded, the state becomes EXCEPTION, and a wrapping Exception is thrown.
 * createRetryTask builds a new task with both queues merged, ran steps first, so a retry replays
 * every step from the beginning.
 */
package com.milador.lib.model.manager.task;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;

public class TransactionTask<T> extends MusicPlayAlongTask<T> {
	private Queue<Callable> tasks;
	/** 已經執行完成的task */
	private Queue<Callable> ranTasks;

	public TransactionTask(TransactionCallable<T> callable, String action) {
		super(callable, action);

		tasks = new LinkedList<Callable>();
		ranTasks = new LinkedList<Callable>();

		// This binding is what makes call() reach runCalls; without it the FutureTask would
		// produce null and run no step.
		callable.setTask(this);
	}

	public boolean appendTask(Callable callable) {
		if (callable != null) {
			return tasks.add(callable);
		}

		return false;
	}

	public static final <T> TransactionTask<T> createTransactionTask(
			String action) {
		TransactionCallable<T> callable = new TransactionCallable<T>();
		return new TransactionTask<T>(callable, action);
	}

	@SuppressWarnings("unchecked")
	void appendTasks(List<Callable> tasks) {
		if (tasks != null) {
			this.tasks.addAll(tasks);
		}
	}

	public MusicPlayAlongTask<T> createRetryTask() {
		final TransactionTask<T> task;

		task = createTransactionTask(getAction());
		task.setResultListener(getResultListener());
		task.setRetryTimes(getRetryTimes());
		task.setTetriedTimes(getRetriedTimes());

		// 把要執行的和執行過的都要重新加回全部執行的佇列。
		List<Callable> all = new LinkedList<Callable>();
		all.addAll(ranTasks);
		all.addAll(tasks);
		task.appendTasks(all);

		setCurrentThread(null);
		setState(MusicPlayAlongTask.STATE_RETRY);

		return task;
	}

	public Callable getLastCallee() {
		if (!ranTasks.isEmpty()) {
			// Queue has no index access, so the queue is copied into an array to reach its tail,
			// which is the most recently recorded step.
			final int size = ranTasks.size();
			Callable[] callables = new Callable[size];
			ranTasks.toArray(callables);
			return callables[size - 1];
		}

		return null;
	}

	/**
	 * 執行這個transaction task的所有pending的task。
	 * */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	T runCalls() throws Exception {
		while (!tasks.isEmpty()) {
			Callable current = tasks.poll();

			Callable next = null;
			Object result;
			Throwable error = null;
			try {
				result = current.call();
			} catch (Throwable t) {
				error = t;
				result = null;
			}

			// The next step is only peeked, so it stays queued and runs in the following loop
			// pass.
			if (!tasks.isEmpty()) {
				next = tasks.peek();
			}

			// 有錯誤的話，就不繼續執行了
			if (error != null) {
				setException(error);
				toExceptionState();
				ranTasks.add(current);
				// The failing step is added to ranTasks before the throw, so getLastCallee returns
				// it and a retry still includes it.
				throw new Exception(error);
			}

			// When a next step implements TransactionListener, it decides from the current result
			// whether the current step counts as run; on false the step is left out of ranTasks
			// and the loop goes on to the next step.
			boolean noProblem = true;
			/* 如果後面還有其他task，而且後面的task有正確的接口 */
			if (!tasks.isEmpty() && next instanceof TransactionListener) {
				/* listener根據前一個task的result，決定這個task是否算已執行 */
				noProblem = ((TransactionListener) next)
						.onPreviousTaskCompleted(
								current instanceof MusicPlayAlongTask ? (MusicPlayAlongTask) current
										: null, result);
			}

			// 沒問題的話，才會把當前這個task加到已執行佇列
			if (noProblem) {
				// For the last step no listener is consulted, so it is always recorded here; its
				// result becomes the transaction's result, for example C for steps returning A, B,
				// C.
				ranTasks.add(current);

				if (tasks.isEmpty()) {
					setState(MusicPlayAlongTask.STATE_COMPLETED);
					return (T) result;
				}
			}
		}

		// This is reached when the queue was empty on entry.
		return null;
	}
}
