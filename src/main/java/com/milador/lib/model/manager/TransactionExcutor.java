/*
 * Drives the state of TransactionTasks that run on this scheduled pool wrapped in a DecoraterTask.
 * TaskHandler creates it with one core thread. beforeExecute records the running thread and
 * advances a PENDING task. afterExecute reports a COMPLETED result, and for a task in the
 * exception state either asks the listener to schedule a retry or reports the failure. Tasks
 * marked to cancel skip all listener calls and state changes.
 */
package com.milador.lib.model.manager;

import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.model.manager.task.TransactionTask;

import java.util.concurrent.RejectedExecutionHandler;

class TransactionExcutor extends AbstractScheduledThreadPool {
	
	public TransactionExcutor(int corePoolSize, RejectedExecutionHandler handler) {
		super(corePoolSize, handler);
	}
	
	public TransactionExcutor(int corePoolSize) {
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
			// Only a DecoraterTask that wraps a TransactionTask is tracked; anything else gets the
			// base hook, plus closeFinishingExecuteTask if it is itself a MusicPlayAlongTask.
			if(dt.getOrgTask() instanceof TransactionTask ){
				TransactionTask<?> task = (TransactionTask<?>)dt.getOrgTask();
				if(task.willCancel()){
					super.afterExecute(r, t);
					return;
				}
				
				if(executeListener != null){
					executeListener.performFinishingExecuteTask(task, t);
				}
				
				// Only the COMPLETED state counts as success here, and the throwable t is never
				// examined, so a failing task must set its own exception state to be retried or
				// reported.
				if( task.getState() != MusicPlayAlongTask.STATE_COMPLETED
						|| task == null
						|| task.willCancel() ){
				}else{	
					//result notify usage.
					MusicPlayAlongWorkingNotifier notifier = new MusicPlayAlongWorkingNotifier();
					notifier.notify(task, manager);
				}
				
				//exception handling usage.
				if( task.getState() == MusicPlayAlongTask.STATE_EXCEPTION ){
					// A null listener disables retries entirely, so the failure is reported
					// directly.
					if(task.isRetryable() && !task.willCancel() && executeListener != null){	
						task.setState(MusicPlayAlongTask.STATE_RETRY);
						// The retry count is not bumped here; TaskHandler's executeRetryTask does
						// that when autoRetry schedules the copy.
						if(!executeListener.autoRetry(task)){
							task.setState(MusicPlayAlongTask.STATE_EXCEPTION);
							MusicPlayAlongWorkingNotifier notifier = new MusicPlayAlongWorkingNotifier();
							notifier.notify(task, manager);
						}
					}else{
						if(task != null && !task.willCancel()){							
							MusicPlayAlongWorkingNotifier notifier = new MusicPlayAlongWorkingNotifier();
							notifier.notify(task, manager);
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
			if(dt.getOrgTask() instanceof TransactionTask){
				TransactionTask<?> task = (TransactionTask<?>)dt.getOrgTask();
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
