/*
 * Drives the state of each MusicPlayAlongTask that reaches this scheduled pool wrapped in a
 * DecoraterTask. beforeExecute records the running thread and advances a PENDING task.
 * afterExecute sends a successful result through MusicPlayAlongWorkingNotifier, then either marks
 * a failed task RETRY and passes it to the listener's autoRetry, or moves it to the exception
 * state and notifies. TaskHandler builds this pool to run the delayed copies scheduled by its
 * retry method.
 */
package com.milador.lib.model.manager;

import com.milador.lib.model.manager.task.MusicPlayAlongTask;

import java.util.concurrent.RejectedExecutionHandler;

class RetryExecutor extends AbstractScheduledThreadPool {

	public RetryExecutor(int corePoolSize, RejectedExecutionHandler handler) {
		super(corePoolSize, handler);
	}
	
	public RetryExecutor(int corePoolSize) {
		super(corePoolSize);
	}
	
	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		if(r == null){
			super.afterExecute(r, t);
			return;
		}
		
		if(r instanceof DecoraterTask){
			DecoraterTask dt = (DecoraterTask)r;
			if(dt.getOrgTask() != null ){
				MusicPlayAlongTask<?> task = dt.getOrgTask();
				// A task marked to cancel gets no listener call and no state change, including the
				// closeFinishingExecuteTask call at the end.
				if(task.willCancel()){
					super.afterExecute(r, t);
					return;
				}
				
				if(executeListener != null){
					executeListener.performFinishingExecuteTask(task, t);
				}	

				// Success is either the COMPLETED state, or a PROCESSING task that returned with
				// no thrown and no stored exception; the PROCESSING case is moved on with
				// nextState before the result is sent.
				if(!(task.getState() == MusicPlayAlongTask.STATE_COMPLETED ||
						(task.getState() == MusicPlayAlongTask.STATE_PROCESSING &&
						t == null && 
						task.getException() == null))
					|| task == null
					|| task.willCancel() ){
				}else{
					if(task.getState() == MusicPlayAlongTask.STATE_PROCESSING)
						task.nextState();
					
					//result notify usage.
					MusicPlayAlongWorkingNotifier notifier = new MusicPlayAlongWorkingNotifier();
					notifier.notify(task, manager);
				}
				
				//exception handling usage.
				if( task.getState() == MusicPlayAlongTask.STATE_EXCEPTION 
						|| task.getException() != null
						|| (t != null && task.getException() == null) ){
					// The throwable from the run is kept only when the task stored none, so an
					// exception the task set itself takes precedence.
					if( t != null && task.getException() == null)
						task.setException(t);
					
					if(task.isRetryable() && !task.willCancel() ){	
						// TaskHandler's listener answers autoRetry by calling retry, which accepts
						// only RETRY, REJECTED or FINISH tasks, so the state has to be set first.
						task.setState(MusicPlayAlongTask.STATE_RETRY);
						task.setTetriedTimes(task.getRetriedTimes() + 1);
						if(executeListener != null){
							executeListener.autoRetry(task);
						}
					}else{
						// A cancel-pending task is still moved to the exception state but is not
						// reported.
						if(task != null && !task.willCancel()){				
							task.toExceptionState();
							MusicPlayAlongWorkingNotifier notifier = new MusicPlayAlongWorkingNotifier();
							notifier.notify(task, manager);
						}else{
							task.toExceptionState();
						}							
					}
				}
			}
		}
		
		super.afterExecute(r, t);
		if(executeListener != null && r instanceof MusicPlayAlongTask){
			MusicPlayAlongTask<?> task = (MusicPlayAlongTask<?>)r;
			executeListener.closeFinishingExecuteTask(task, t);
		}
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		if(r == null){
			super.beforeExecute(t, r);
			return;
		}
		
		if(r instanceof DecoraterTask){
			DecoraterTask dt = (DecoraterTask)r;
			if(dt.getOrgTask() != null ){
				// The listener hears about the start even when the task is about to be skipped as
				// cancelled.
				MusicPlayAlongTask<?> task = dt.getOrgTask();
				if(executeListener != null){
					executeListener.performStartingExecuteTask(t, task);
				}
				
				if(task.willCancel()){
					super.beforeExecute(t, r);	
					return;
				}
				task.setCurrentThread(t);
				if(task.getState() == MusicPlayAlongTask.STATE_PENDING){
					task.nextState();
				}
			}
		}
		
		super.beforeExecute(t, r);
	}
}
