/*
 * Callbacks the executors call around each task run; TaskHandler uses them to wake its worker and
 * schedule retries.
 */
package com.milador.lib.model.manager;

import com.milador.lib.model.manager.task.MusicPlayAlongTask;

/**
 * The listener to listening the thread is executing the task.
 */
abstract class ThreadExecuteListener {
	protected ThreadExecuteListener(){}
	
	public abstract void performStartingExecuteTask(Thread t, MusicPlayAlongTask<?> task);
	
	public abstract void performFinishingExecuteTask(MusicPlayAlongTask<?> task, Throwable excetion);
	
	public abstract void closeFinishingExecuteTask(MusicPlayAlongTask<?> task, Throwable excetion);
	
	/**
	 * Returns true when a retry was scheduled; on false the transaction pool reports the exception
	 * instead.
	 */
	public abstract boolean autoRetry(MusicPlayAlongTask<?> task);
}
