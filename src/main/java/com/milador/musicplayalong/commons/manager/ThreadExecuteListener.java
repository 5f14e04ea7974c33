/*
 * Defines the callbacks TaskHandler registers on each executor: hooks for the start, finish and
 * close of a task run, and autoRetry, whose boolean reports whether a retry copy was scheduled.
 */
package com.milador.musicplayalong.commons.manager;

import com.milador.musicplayalong.commons.manager.task.MusicPlayAlongTask;

abstract class ThreadExecuteListener {
	protected ThreadExecuteListener() {
	}
	
	//execute before excuting task.
	public abstract void performStartingExecuteTask(Thread t, MusicPlayAlongTask task);
	//execute after excuting task.
	public abstract void performFinishingExecuteTask(MusicPlayAlongTask task, Throwable throwable);
	//close working
	public abstract void closeFinishingExecuteTask(MusicPlayAlongTask task, Throwable throwable);
	
	public abstract boolean autoRetry(MusicPlayAlongTask task);
}
