/*
 * Runs one dispatcher thread that drains a shared task queue and routes each task to one of three
 * executors: a bounded pool for single tasks, a transaction executor, and a scheduled retry
 * executor that runs task copies after a delay. Callers enqueue with addTask; the worker moves NEW
 * tasks to PENDING, sends RETRY tasks to retry, and hands the rest out by type. When the queue
 * stays empty the worker polls for three seconds and then waits on its own monitor. addTask, retry
 * and the executors' listener callbacks notify it only while workerIsWaitting is set. Rejected
 * submissions go through MyRejectedHandler, and stopHandler interrupts the worker and shuts down
 * all three executors.
 */
package com.milador.musicplayalong.commons.manager;

import android.util.Log;

import com.milador.musicplayalong.commons.manager.task.MusicPlayAlongTask;
import com.milador.musicplayalong.commons.manager.task.SingleTask;
import com.milador.musicplayalong.commons.manager.task.TransactionTask;

import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class TaskHandler {
	private static final String LOG_TAG = "ManagerTaskHandler";
	/**
	 * Unbounded queue filled by addTask and drained by the worker thread; cancelTask also walks it
	 * to mark queued tasks cancelled.
	 */
	protected final BlockingQueue<MusicPlayAlongTask<?>> taskQueue = new LinkedBlockingQueue<MusicPlayAlongTask<?>>();
	/**
	 * Created with the handler and started at the end of the constructor; this object is also the
	 * monitor used for every wait and notify.
	 */
	private Thread worker = new MyThread();
	private MusicPlayAlongManager manager;
	/**
	 * Milliseconds before a scheduled retry copy runs; read at scheduling time, so setDelay
	 * affects only later retries.
	 */
	private long delay = 3000;
	/**
	 * Set by the worker just before it waits; other threads read it to decide whether a notify is
	 * needed.
	 */
	private volatile boolean workerIsWaitting;
	private int queueSize;	
	
	private MusicPlayAlongThreadPool singleTaskPooling;
	private AbstractScheduledThreadPool transactionExecutor;
	private AbstractScheduledThreadPool retryExecutor;
	
	TaskHandler(MusicPlayAlongManager manager, int concurrency, int maxConcurrency, int keepAlives, TimeUnit unit) {
		this.manager = manager;		
		// Capacity of the single-task work queue, also compared by MyRejectedHandler to detect a
		// full pool; for example concurrency 2 gives 6.
		queueSize = concurrency * 3;
		//pooling
		BlockingQueue<Runnable> workTaskQueue = new LinkedBlockingQueue<Runnable>(queueSize);
		singleTaskPooling = 
			new MusicPlayAlongThreadPool(concurrency, maxConcurrency, keepAlives, unit, workTaskQueue);
		// AbortPolicy is wrapped so the handler can catch its exception and then decide between
		// resubmitting and marking the task rejected.
		singleTaskPooling.setRejectedExecutionHandler(new MyRejectedHandler(new ThreadPoolExecutor.AbortPolicy()));
		singleTaskPooling.setMusicPlayAlongManager(manager);		
		singleTaskPooling.setThreadExecuteListener(new ThreadWorkingListener());
		
		transactionExecutor = new TransactionExcutor(1, new MyRejectedHandler(new ThreadPoolExecutor.AbortPolicy()));
		transactionExecutor.setMusicPlayAlongManager(manager);
		transactionExecutor.setThreadExecuteListener(new ThreadWorkingListener());
		
		// The retry executor's size is the sum of the other two executors' core sizes.
		retryExecutor = new RetryExecutor(singleTaskPooling.getCorePoolSize()+transactionExecutor.getCorePoolSize(), new MyRejectedHandler(new ThreadPoolExecutor.AbortPolicy()));
		retryExecutor.setMusicPlayAlongManager(manager);
		retryExecutor.setThreadExecuteListener(new ThreadWorkingListener());
		//start thread
		worker.start();
	}

	/**
	 * Locks on the handler so empty checks and polls do not interleave with the synchronized
	 * addTask.
	 */
	private synchronized boolean isEmptyTaskQueue() {
		return taskQueue.isEmpty();
	}
	
	private synchronized MusicPlayAlongTask<?> pollTask() {
		return taskQueue.poll();
	}
	
	/**
	 * Only tasks in state NEW or RETRY are queued. A task flagged to cancel is
	 * dropped without a warning. Null or any other state logs a warning. In all these cases the
	 * result is false.
	 */
	synchronized  <T> boolean addTask(MusicPlayAlongTask<T> task) {
		boolean addRs = false;
		Log.d(LOG_TAG, "adding task ... adding task = " + task + ", worker :" + worker + ", alive? " + (worker == null ? false : worker.isAlive()));
		if(task != null
			&& (task.getState() == MusicPlayAlongTask.STATE_NEW
			|| task.getState() == MusicPlayAlongTask.STATE_RETRY) ) {
			Log.d(LOG_TAG, "adding task ... adding task state = " + task.getState() + ", is cancel? " + task.willCancel() + ", action =" + task.getAction());
			if(!task.willCancel()) {
				synchronized (taskQueue) {
					addRs =  taskQueue.add(task);
				}
				
				Log.d(LOG_TAG, "The handleWorker is waitting ? " + this.isWaitting() + ", addRs ?" + addRs);
				// A notify is sent only while the worker is flagged as waiting; during its three
				// one-second polls the worker finds the new task on its own.
				if(isWaitting()) {
					Log.d(LOG_TAG, "The handleWorker is waitting ... ");
					synchronized(worker) {
						worker.notify();
					}
					
				}
			} 
			
		} else {
			Log.w(LOG_TAG, "Fail to add task ... " );
		}
		return addRs;
	}
	
	/**
	 * Only tasks in state RETRY or REJECTED are retried. The copy from createRetryTask is set to PENDING and
	 * runs on the retry executor after getDelay() ms. Returns null when nothing was scheduled.
	 */
	synchronized  <T> MusicPlayAlongTask<T> retry(MusicPlayAlongTask<T> task) {
		if(task != null && ( task.getState() == MusicPlayAlongTask.STATE_RETRY
				|| task.getState() == MusicPlayAlongTask.STATE_REJECTED) ) {
			Log.w(LOG_TAG, "task handle retry ... " + task);
			// The original task is not resubmitted; only the copy from createRetryTask is
			// scheduled, and a null copy means nothing runs.
			MusicPlayAlongTask<T> newTask = task.createRetryTask();
			Log.w(LOG_TAG, "task handle newTask ... " + newTask);
			if(newTask != null) {
				newTask.setState(MusicPlayAlongTask.STATE_PENDING);			
				executeRetryTask(newTask);
				if(isWaitting()) {
					Log.d(LOG_TAG, "The handleWorker is waitting ... ");
					synchronized(worker) {
						worker.notify();
					}				
				}
				return newTask;
			}
		} 
		return null;
	}
	
	synchronized void setDelay(long delay) {
		this.delay = delay;
	}
	
	synchronized long getDelay() {
		return this.delay;
	}
	
	<T> void cancelTask(MusicPlayAlongTask<T> task) {
		Log.d(LOG_TAG, "test cancel do cancel... " + task);
		if(task != null) {
			Iterator<MusicPlayAlongTask<?>> tasks = null; 
			synchronized (taskQueue) {
				tasks = taskQueue.iterator();
			}
			if(tasks != null) {
				while(tasks.hasNext()) {
					MusicPlayAlongTask<?> t = tasks.next();
					// A queued task is only flagged here and stays in the queue; the worker skips
					// it later because isCancelled is true.
					if(t == task) {
						Log.d(LOG_TAG, "test cancel from taskQueue ");
						t.cancel(true);
						return;
					}
				}
				
				Queue<Runnable> queue = singleTaskPooling.getQueue();
				Log.d(LOG_TAG, "test cancel on single queue... " + queue);
				if(! cancelTask(queue, task)) {
					queue = transactionExecutor.getQueue();
					Log.d(LOG_TAG, "test cancel on transaction queue... " + queue);
					if(! cancelTask(queue, task)) {
						queue = retryExecutor.getQueue();
						Log.d(LOG_TAG, "test cancel on retry queue... " + queue);
						if(! cancelTask(queue, task)) {
							task.cancel(true);
						}
					}
				}
				
			}
		}		
	}
	
	//return true if the task is found in queue.
	private <T> boolean cancelTask(Queue<Runnable> queue, MusicPlayAlongTask<T> task) {
		Log.d(LOG_TAG, "test cancel queue on canceltask... " );
		if(queue != null) {
			Iterator<Runnable> runnableItor = queue.iterator();
			while(runnableItor.hasNext()) {
				Runnable r = runnableItor.next();
				if(r instanceof MusicPlayAlongTask<?>) {
					Log.d(LOG_TAG, "test cancel checking task in queue ");

					MusicPlayAlongTask<?> t = (MusicPlayAlongTask<?>) r;
					if(t == task) {
						t.cancel(true);
						Log.d(LOG_TAG, "test cancel task will be canceled. " + r);
						return true;
					}
				}
			}
		}
		return false;
	}
	
	synchronized <T> void executeSingleTask(SingleTask<T> task) {
		if(task != null) {
			Log.d(LOG_TAG, "executeSingleTask ... ");
			// When both the workers and the work queue are full, execute calls MyRejectedHandler
			// on this thread.
			singleTaskPooling.execute(task);
		}
		
	}
	
	synchronized <T> void executeTransactionTask(TransactionTask<T> task) {
		if(task != null) {
			Log.d(LOG_TAG, "executeTransactionTask ... ");
			transactionExecutor.execute(task);
		}
	}
	
	synchronized <T> void executeRetryTask(MusicPlayAlongTask<T> task) {
		if(task != null) {
			Log.d(LOG_TAG, "executeRetryTask ... ");
			// The retry count is raised before scheduling, so the first scheduled retry of a task
			// records one attempt.
			task.setTetriedTimes(task.getRetriedTimes()+1);
			retryExecutor.schedule(task, getDelay(), TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * Interrupting the worker ends its loop and makes it cancel whatever is still queued. Each
	 * executor is then shut down with shutdownNow, and every returned FutureTask is cancelled.
	 */
	synchronized void stopHandler() {
		if(! worker.isInterrupted())
			worker.interrupt();
		workerIsWaitting = false;		
		
		if(! singleTaskPooling.isTerminated()
			&& ! singleTaskPooling.isShutdown()) {
			List<Runnable> tasks = singleTaskPooling.shutdownNow();
			Iterator<Runnable> taskIterator = tasks.iterator();
			if(taskIterator != null) {
				while(taskIterator.hasNext()) {
					Runnable r = taskIterator.next();
					if(r instanceof FutureTask) {
						FutureTask ft = (FutureTask) r;
						ft.cancel(true);
					}
				}
			}
		}
		
		if(! transactionExecutor.isTerminated()
			&& ! transactionExecutor.isShutdown()) {
			List<Runnable> tasks = transactionExecutor.shutdownNow();
			Iterator<Runnable> taskIterator = tasks.iterator();
			if(taskIterator != null) {
				while(taskIterator.hasNext()) {
					Runnable r = taskIterator.next();
					if(r instanceof FutureTask) {
						FutureTask ft = (FutureTask) r;
						ft.cancel(true);
					}
				}
			}
		}
		
		if(! retryExecutor.isTerminated()
				&& ! retryExecutor.isShutdown()) {
				List<Runnable> tasks = retryExecutor.shutdownNow();
				Iterator<Runnable> taskIterator = tasks.iterator();
				if(taskIterator != null) {
					while(taskIterator.hasNext()) {
						Runnable r = taskIterator.next();
						if(r instanceof FutureTask) {
							FutureTask ft = (FutureTask) r;
							ft.cancel(true);
						}
					}
				}
		}
	}
	
	synchronized boolean isWaitting() {
		return workerIsWaitting;
	}

	synchronized void setWaitting(boolean b) {
		workerIsWaitting = b;
	}

	private class MyThread extends Thread {		
		
		public MyThread() {
			this("ManagerTaskHandler");
		}
		
		public MyThread(String theadName) {
			super(theadName);
		}
		
		@Override
		public void run() {
			// Flags waiting before the loop starts so that an addTask arriving early still sends a
			// notify.
			if(isEmptyTaskQueue()) {
				setWaitting(true);				
			}
			
			// The thread was built with a name only and no Runnable, so Thread.run does nothing
			// here.
			super.run();
			
			// isAlive is true on the running thread itself, so in practice the loop ends only
			// through the interrupt check.
			main : while(isAlive() 
					&& !isInterrupted()) {
				//if task queue is empty, poll it for 3 seconds before waiting
				if(isEmptyTaskQueue()) {
					boolean doWatting = true;
					// Three one-second sleeps, leaving early once a task appears; catching
					// InterruptedException clears the flag, so interrupt() sets it again.
					watting : for(int i=0; i<3; i++) {
						try {
							sleep(1000); //1 sec
						} catch(InterruptedException ie) {
							Log.e(LOG_TAG, "The exception from manager task handler:" + ie, ie);
							interrupt();
						}
						
						if(! isEmptyTaskQueue()) {
							doWatting = false;
							break watting;
						}
					}
					
					Log.d(LOG_TAG, "doWatting ... " + doWatting);
					if(doWatting) {
						synchronized(this) {
							try {
								Log.d(LOG_TAG, "start watting ... ");
								workerIsWaitting = true;
								// The flag is set before this re-check under the worker monitor. A
								// task added at the same moment is therefore either seen here, or
								// its notify is delivered once wait has released the monitor.
								if(taskQueue.isEmpty()) {
									this.wait();
								}
							} catch(InterruptedException e) {
								Log.e(LOG_TAG, "The exception from manager task handler:" + e, e);
								// Restores the interrupt status so the check below exits the main
								// loop.
								interrupt();
							}
						}
					}
				}
				
				if(isWaitting()) {
					setWaitting(false);
					Log.d(LOG_TAG, "stop watting ... ");
				}
				
				if(isInterrupted())  {
					Log.d(LOG_TAG, "mythread stop running ... ");
					break main;
				}
				
				Log.d(LOG_TAG, "begin allocating tasks ... ");
				MusicPlayAlongTask<?> task = pollTask();
				if(task != null) {
					// Skips tasks that cancelTask flagged or that already finished while they were
					// queued.
					if(task.isCancelled() || task.isDone()) {
						Log.d(LOG_TAG, "mythread keep running ... ");
						continue main;
					}
					
					// State RETRY is left unchanged so isRetryingTask routes the task to retry.
					if(task.getState() == MusicPlayAlongTask.STATE_NEW) {
						task.setState(MusicPlayAlongTask.STATE_PENDING); //to update state.
					}
					
					// A task enqueued in RETRY state gets a fresh copy through retry instead of
					// running itself.
					if(isRetryingTask(task)) {
						retry(task);
					} else {
						if(task instanceof TransactionTask<?>) {
							executeTransactionTask((TransactionTask<?>)task);
						} else {
							executeSingleTask((SingleTask<?>)task);
						}
					}
				} else {
					Log.d(LOG_TAG, "mythread keep running ... ");
				}
			}
			
			// After an interrupt, every task still queued that is neither cancelled nor done is
			// cancelled.
			if(isInterrupted()) {
				if(! isEmptyTaskQueue()) {
					while(true) {
						MusicPlayAlongTask<?> task = null;
						if( (task = pollTask()) != null) {
							if(task != null && 
									!task.isCancelled() && 
									!task.isDone() ) 
								task.cancel(true);
						} else  {
							break;
						}
					}
				}
			}
		}
		
		private boolean isRetryingTask(MusicPlayAlongTask<?> task) {
			return task.getState() == MusicPlayAlongTask.STATE_RETRY;
		}
	}
	
	private class MyRejectedHandler implements RejectedExecutionHandler{
		private RejectedExecutionHandler abortPolicy;
		
		private MyRejectedHandler(RejectedExecutionHandler taskRejectHandler) {
			this.abortPolicy = taskRejectHandler;
		}
		
		/**
		 * The abort policy is called only to obtain its exception. A resubmit is chosen only when
		 * active workers equal the maximum and the queue length equals queueSize. For example,
		 * with maximum 4 and queueSize 6, a rejection with 4 active and 6 queued resubmits the
		 * task, if canRetryOnRejected allows it, to the same executor, which may reject it again.
		 * In every other case a rejected MusicPlayAlongTask gets the exception, enters the
		 * rejected state, and the manager is notified on another thread.
		 */
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			Throwable t = null;
			boolean toReRun = false;
			boolean taskRejected = false;
			MusicPlayAlongTask<?> task;
			Log.w(LOG_TAG, "rejectedExecution...." + r);
			try {
				abortPolicy.rejectedExecution(r, executor);
			 } catch (RejectedExecutionException e) {
				taskRejected = true; 
				int workingQueueSize = executor.getQueue().size();
				int activeWorkers = executor.getActiveCount();
				int maxWorkers = executor.getMaximumPoolSize();
				
				if(	activeWorkers == maxWorkers
					&& workingQueueSize == queueSize) {
					Log.e(LOG_TAG, "too many tasks....the task is rejected, to wait for one sec. to re-run it.");
					toReRun = true;
				} else {
					Log.w(LOG_TAG, e+"");
				}
				t = e;
			} finally {
			 	Log.w(LOG_TAG, "toReRun...." + toReRun);
				if(toReRun
						&& r instanceof MusicPlayAlongTask<?> ) {
					task = (MusicPlayAlongTask<?>)r;
					if(task != null 
							&& task.canRetryOnRejected() ) {
						Log.w(LOG_TAG, "start toReRun...." + task.getAction());
						task.increaseRetryTimesOnRejected();
						if(executor == singleTaskPooling) {
							executeSingleTask((SingleTask<?>) task);
						} else if(executor == transactionExecutor) {
							executeTransactionTask((TransactionTask<?>)task);
						} else if(executor == retryExecutor) {
							executeRetryTask(task);
						}
					} else {
						MusicPlayAlongWorkingNotifier notifier = new MusicPlayAlongWorkingNotifier();
						task.setException(t);
						task.toRejectedState();
						notifier.notifyOnAnotherThread(task, manager);
					}					
				} else if(toReRun
						&& r instanceof AbstractScheduledThreadPool.DecoraterTask) {
					Log.w(LOG_TAG, "start toReRun schduled....");
				} else if(taskRejected
						&& r instanceof MusicPlayAlongTask<?>) {
					task = (MusicPlayAlongTask<?>)r;						
					MusicPlayAlongWorkingNotifier notifier = new MusicPlayAlongWorkingNotifier();
					task.setException(t);
					task.toRejectedState();
					notifier.notifyOnAnotherThread(task, manager);					
				}
			}
		}
	}
	
	private class ThreadWorkingListener extends ThreadExecuteListener {
		@Override
		public void performStartingExecuteTask(Thread t, MusicPlayAlongTask task) {
			//nothing here
		}
		
		@Override
		public void performFinishingExecuteTask(MusicPlayAlongTask task, Throwable throwable) {
			//nothing here
		}
		
		/**
		 * Wakes the waiting worker when a task ends in COMPLETED or a later state other than
		 * RETRY, since that frees a slot it can dispatch into.
		 */
		@Override
		public void closeFinishingExecuteTask(MusicPlayAlongTask task, Throwable throwable) {		
			// Wakes the worker when a task ends in COMPLETED or a later state other than RETRY, or when the
			// task is null.
			if(task == null 
				|| (
					task.getState() >= MusicPlayAlongTask.STATE_COMPLETED
					&& task.getState() != MusicPlayAlongTask.STATE_RETRY
					) ) {
				if(worker != null
						&& worker.isAlive()
						&& ! worker.isInterrupted()
						&& isWaitting() ) {
					synchronized(worker) {
						worker.notify();	
					}
				}
			}
		}

		@Override
		public boolean autoRetry(MusicPlayAlongTask task) {
			MusicPlayAlongTask newTask = retry(task);
			if(newTask != null) {
				//to re-execute
				if(worker != null
						&& worker.isAlive()
						&& ! worker.isInterrupted()
						&& isWaitting() ) {
					synchronized(worker) {
						worker.notify();	
					}
				}				

				return true;
			}
			return false;
		}
	}

}
