/*
 * Thread pool hooks that drive the state of tasks wrapped in DecoraterTask around each run. Before
 * a run, beforeExecute tells the execute listener, records the worker thread on the task and
 * advances a pending task one state. After the run, afterExecute reports to the listener. It then
 * either notifies the manager of success through MusicPlayAlongWorkingNotifier or, on a thrown or
 * stored error, marks the task for retry via the listener's autoRetry or puts it in the exception
 * state and notifies. Tasks marked for cancel skip this state handling in both hooks.
 */
package com.milador.musicplayalong.commons.manager;

import android.util.Log;

import com.milador.musicplayalong.commons.manager.task.MusicPlayAlongTask;

import java.util.concurrent.RejectedExecutionHandler;

class RetryExecutor extends AbstractScheduledThreadPool {
	
	public RetryExecutor(int corePoolSize,
			RejectedExecutionHandler rejectedExecutionHandler) {
		super(corePoolSize, rejectedExecutionHandler);
	}

	public RetryExecutor(int corePoolSize) {
		super(corePoolSize);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		Log.d("MusicPlayAlongManager", "retry task ... in thread pool afterExecute... ");
		if(r==null){
			super.afterExecute(r, t);
		} else {
			// Only decorated tasks get state handling; any other runnable falls through to the
			// base hook.
			if (r instanceof DecoraterTask) {
				@SuppressWarnings("unchecked")
				DecoraterTask<MusicPlayAlongTask<Object>> decorater =(DecoraterTask<MusicPlayAlongTask<Object>>) r;
				if(decorater.getOrgTask()!=null){
					MusicPlayAlongTask<Object> orgTask = decorater.getOrgTask();
					// A task marked for cancel keeps its current state, and the finishing listener
					// is not told about it.
					if (orgTask.willCancel()) {
						super.afterExecute(r, t);
						return;
					}
					if(executeListener != null){
	            		executeListener.performFinishingExecuteTask(orgTask,t);
	            	}
					
					// Success needs state COMPLETED, or PROCESSING with no thrown error and no stored
					// exception. PROCESSING is advanced once before notifying.
					if (orgTask.getState() == MusicPlayAlongTask.STATE_COMPLETED
							|| (orgTask.getState() == MusicPlayAlongTask.STATE_PROCESSING
							&& t == null && (orgTask.getException() == null))) {
						Log.d("MusicPlayAlongManager", "retry task ... in thread pool completed... ");
						if (orgTask != null && !orgTask.willCancel()) {
							if(orgTask.getState() == MusicPlayAlongTask.STATE_PROCESSING){
            					orgTask.nextState();
            				}
            				MusicPlayAlongWorkingNotifier notifier = new MusicPlayAlongWorkingNotifier();
            				notifier.notify(orgTask, manager);
            			}
					}
					// This check runs after the success block, so a task can pass both, for
					// example one in COMPLETED that also holds a stored exception.
					if (orgTask.getState() == MusicPlayAlongTask.STATE_EXCEPTION 
							|| orgTask.getException() != null
							|| (t != null && (orgTask.getException() == null))) {
						
						// A throwable from the run is kept only when the task has no exception
						// yet, so an earlier stored one is not overwritten.
						if (t != null && (orgTask.getException() == null)) {
							orgTask.setException(t);
						}
						
						Log.d("MusicPlayAlongManager","retry task ... in thread pool exception... "+ orgTask.getException());
						
						// Retryable tasks go to state RETRY with the retry count raised and are handed
						// to autoRetry. Others enter the exception state.
						if (orgTask.isRetryable()
								&& !orgTask.willCancel()) {
							orgTask.setState(MusicPlayAlongTask.STATE_RETRY);
							orgTask.setTetriedTimes(orgTask.getRetriedTimes()+1);
							if(executeListener != null){
		                		executeListener.autoRetry(orgTask);
		                	}
						} else {
							if (orgTask != null && !orgTask.willCancel()) {
								orgTask.toExceptionState();
		        				MusicPlayAlongWorkingNotifier notifier = new MusicPlayAlongWorkingNotifier();
		        				notifier.notify(orgTask, manager);
							} else {
								orgTask.toExceptionState();
							}
		        		}
					}
				}
			}
			super.afterExecute(r, t);
			if (executeListener != null) {
				// The close callback fires only for a runnable that is itself a task, not for one
				// wrapped in a decorator.
				if(r instanceof MusicPlayAlongTask){
					MusicPlayAlongTask<?> orgTask = (MusicPlayAlongTask<?>)r;
					executeListener.closeFinishingExecuteTask(orgTask,t);
				}	
			}
			
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		Log.d("MusicPlayAlongManager", "retry task ... in thread pool beforeExecute... "+r);
		if(r==null){
			super.beforeExecute(t, r);
		} else {
			if (r instanceof DecoraterTask) {
				DecoraterTask<MusicPlayAlongTask<Object>> instance = (DecoraterTask<MusicPlayAlongTask<Object>>) r;
				if(instance.getOrgTask()!=null){
					MusicPlayAlongTask<Object> orgTask = instance.getOrgTask();
					if(executeListener != null){
	            		executeListener.performStartingExecuteTask(t,orgTask);
	            	}
					// Unlike afterExecute, the listener hears of the start even for a task marked
					// for cancel.
					if (orgTask.willCancel()) {
						super.beforeExecute(t, r);
						return;
					}
					Log.d("MusicPlayAlongManager", "retry task ...running action "+ orgTask.getAction());
					orgTask.setCurrentThread(t);
            		// Only a pending task advances here, and by one step.
            		if(orgTask.getState() == MusicPlayAlongTask.STATE_PENDING){
            			orgTask.nextState();
            		} 
				}
			}
			super.beforeExecute(t, r);
		}                
	}
}
