/*
 * Queues MusicPlayAlongTask objects and runs them on three executors: a bounded pool for single
 * tasks, a one-thread scheduled pool for transactions, and a scheduled pool for delayed retries. A
 * dedicated worker thread drains the queue. It sends RETRY tasks through retry, TransactionTasks
 * to the transaction pool and everything else to the single-task pool. When the queue stays empty
 * the worker sets the waiting flag and blocks on its own monitor; addTask, retry and the executor
 * listeners wake it with notify on that same object. Rejected submissions go to MyRejectedHandler,
 * which may resubmit to the same executor, and stopHandler interrupts the worker and shuts down
 * all three pools.
 */
package com.milador.lib.model.manager;

import android.util.Log;

import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.model.manager.task.SingleTask;
import com.milador.lib.model.manager.task.TransactionTask;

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

/**
 * The class is used for task handling. 
 */
class TaskHandler {
	private static final String LOG_TAG = "ManagerTaskHandler";
	
	/**
	 * Unbounded queue that holds submitted tasks until the worker polls them; only the worker
	 * removes entries.
	 */
	protected final BlockingQueue<MusicPlayAlongTask<?>> taskQueue = new LinkedBlockingQueue<MusicPlayAlongTask<?>>();
	/**
	 * Bounded to queueSize, so the single-task pool grows past its core size and finally rejects
	 * when this fills.
	 */
	protected BlockingQueue<Runnable> workingTaskQueue;
	private MusicPlayAlongThreadPool singleTaskPooling;
	private AbstractScheduledThreadPool transactionExecutor;
	private AbstractScheduledThreadPool retryExecutor;
	private Thread worker = new MyThread();
	/**
	 * Set while the worker is idle or about to block; wake-ups are sent only while it is true.
	 */
	private boolean workerIsWaitting;
	private MusicPlayAlongManager manager;
	/**
	 * Milliseconds each retry copy waits on the retry executor before it runs.
	 */
	private long delay = 3000; //3000ms
	/**
	 * Also used by MyRejectedHandler to decide whether the single-task pool's queue is full.
	 */
	private int queueSize;
	
	TaskHandler(MusicPlayAlongManager manager, int corePoolSize, int maximumPoolSize, int queueSize,
			int keepAliveTime, TimeUnit unit) {
		this.manager = manager;
		this.queueSize = queueSize;
		this.workingTaskQueue = new LinkedBlockingQueue<Runnable>(this.queueSize);
		this.singleTaskPooling = new MusicPlayAlongThreadPool(
				corePoolSize, maximumPoolSize, keepAliveTime, unit, this.workingTaskQueue);
		this.singleTaskPooling.setRejectedExecutionHandler(new MyRejectedHandler(new ThreadPoolExecutor.AbortPolicy()));
		this.singleTaskPooling.setMusicPlayAlongManager(manager);
		this.singleTaskPooling.setThreadExecuteListener(new ThreadWorkingListener());
		this.transactionExecutor = new TransactionExcutor(1,new MyRejectedHandler(new ThreadPoolExecutor.AbortPolicy()));
		this.transactionExecutor.setMusicPlayAlongManager(manager);
		this.transactionExecutor.setThreadExecuteListener(new ThreadWorkingListener());
		// Sized as the sum of both other pools' core sizes; for example, core size 2 plus the one
		// transaction thread gives 3 threads.
		this.retryExecutor = new RetryExecutor(this.singleTaskPooling.getCorePoolSize() + this.transactionExecutor.getCorePoolSize(),
				new MyRejectedHandler(new ThreadPoolExecutor.AbortPolicy()));
		this.retryExecutor.setMusicPlayAlongManager(manager);
		this.retryExecutor.setThreadExecuteListener(new ThreadWorkingListener());
		worker.start();
	}
	
	TaskHandler(MusicPlayAlongManager manager,int corePoolSize, int maximumPoolSize, int keepAliveTime, TimeUnit unit){	
		// Defaults the work queue capacity to three times the core size, so corePoolSize 2 gives
		// room for 6 waiting tasks.
		this(manager, corePoolSize, maximumPoolSize, corePoolSize * 3, keepAliveTime,unit);
	}
	
	synchronized private boolean isEmptyTaskQueue(){
		return taskQueue.isEmpty();
	}
	
	synchronized private MusicPlayAlongTask<?> pollTask(){
		return taskQueue.poll();
	}
	
	/**
	 * Accepts only NEW or RETRY tasks that are not marked to cancel and returns false for the
	 * rest; the worker is woken only if it has flagged itself as waiting.
	 */
	synchronized <T> boolean addTask(MusicPlayAlongTask<T> task){
		if(task == null || 
				!(task.getState() == MusicPlayAlongTask.STATE_NEW
				|| task.getState() == MusicPlayAlongTask.STATE_RETRY)){
			return false;
		}
		
		if(task.willCancel())
			return false;
		
		boolean result;
		
		synchronized(taskQueue){
			result = taskQueue.add(task);
		}
		
		if(isWaitting()){
			synchronized(worker){
				worker.notify();
			}
		}
		return result;
	}

	/**
	 * Accepts RETRY, REJECTED or FINISH tasks and returns null otherwise. It builds a fresh copy
	 * with createRetryTask, marks the copy PENDING and schedules it on the retry executor after
	 * the current delay. The original task is left as it was.
	 */
	synchronized <T> MusicPlayAlongTask<T> retry(MusicPlayAlongTask<T> task){
		if(task == null || 
				(task.getState() != MusicPlayAlongTask.STATE_RETRY 
				&& task.getState() != MusicPlayAlongTask.STATE_REJECTED 
				&& task.getState() != MusicPlayAlongTask.STATE_FINISH)){
			return null;
		}
		MusicPlayAlongTask<T> decorater = null;
		decorater = task.createRetryTask();	
		if(decorater != null){
			decorater.setState(MusicPlayAlongTask.STATE_PENDING);
			executeRetryTask(decorater);
			if(isWaitting()){
				synchronized(worker){
					worker.notify();
				}
			}
		}
		return decorater;
	}

	synchronized void setDelay(long delay){
		this.delay = delay;
	}
	
	synchronized long getDelay(){
		return delay;
	}
	
	<T> void cancelTask(MusicPlayAlongTask<T> task){
		if(task != null){
			Iterator<MusicPlayAlongTask<?>> iter = null;
			synchronized(taskQueue){
				iter = taskQueue.iterator();
			}
			
			if(iter == null)
				return;
			
			boolean isRemove = false;
			while(iter.hasNext()){
				MusicPlayAlongTask<?> tmpTask = iter.next();
				if(tmpTask == task){
					// The task stays in the queue; the worker skips it later because it checks
					// isCancelled before dispatching.
					tmpTask.cancel(true);
					isRemove = true;
					break;
				}
			}
			
			if(!isRemove){
				if(cancelTask(singleTaskPooling.getQueue(), task)){
					return;
				}
				
				if(cancelTask(transactionExecutor.getQueue(), task)){
					return;
				}
				
				if(cancelTask(retryExecutor.getQueue(), task)){
					return;
				}
				
				task.cancel(true);
			}
		}
	}
	
	/**
	 * Returns true after cancelling the first MusicPlayAlongTask entry identical to task; entries
	 * of any other Runnable type are never matched.
	 */
	private<T> boolean cancelTask(Queue<Runnable> queue, MusicPlayAlongTask<T> task){
		boolean result = false;
		if(queue != null){
			for(Runnable r : queue){
				MusicPlayAlongTask<?> tmp = null;
				if(r instanceof MusicPlayAlongTask){
					tmp = (MusicPlayAlongTask<?>)r;
					if(tmp == task){
						tmp.cancel(true);
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}
	
	<T> void executeSingleTask(SingleTask<T> task){
		if(task == null){
			return;
		}
		
		if(singleTaskPooling == null){
			return;
		}
		
		synchronized(singleTaskPooling){
			try{
				singleTaskPooling.execute(task);
			}catch(OutOfMemoryError oom){
				System.gc();
				try{
					singleTaskPooling.execute(task);
				}catch(OutOfMemoryError oome){
					
				}				
			}
		}
	}
	
	synchronized <T> void executeTransactionTask(TransactionTask<T> task){
		if(task == null){
			return;
		}
		
		transactionExecutor.execute(task);
	}
	
	synchronized <T> void executeRetryTask(MusicPlayAlongTask<T> task){
		if(task == null){
			return;
		}
		
		// Every scheduled retry bumps the retry count here, in addition to any increment made by
		// the caller.
		task.setTetriedTimes(task.getRetriedTimes() + 1);
		retryExecutor.schedule(task, getDelay(), TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Interrupts the worker so it leaves its loop and cancels whatever is still queued. Each
	 * pool's shutdownNow returns the tasks that never started; those that are FutureTasks are
	 * cancelled so anyone waiting on them is released.
	 */
	synchronized void stopHandler() {
		if(!worker.isInterrupted()){
			worker.interrupt();
		}
		
		workerIsWaitting = false;
	
		if(!singleTaskPooling.isTerminated() && ! singleTaskPooling.isShutdown()){  // cancel pooling task
			List<Runnable> tasks = singleTaskPooling.shutdownNow();
			if(tasks != null){
				Iterator<Runnable> iter = tasks.iterator();
				while(iter.hasNext()){
					Runnable r = iter.next();
					if(r instanceof FutureTask){
						@SuppressWarnings("unchecked")
						FutureTask<?> fr = (FutureTask<Object>)r;
						fr.cancel(true);
					}
				}
			}
		}
		
		if(!transactionExecutor.isTerminated() && !transactionExecutor.isShutdown()){  // cancel pooling task
			List<Runnable> tasks = transactionExecutor.shutdownNow();
			if(tasks != null){
				Iterator<Runnable> iter = tasks.iterator();
				while(iter.hasNext()){
					Runnable r = iter.next();
					if(r instanceof FutureTask){
						@SuppressWarnings("unchecked")
						FutureTask<?> fr = (FutureTask<Object>)r;
						fr.cancel(true);
					}
				}
			}
		}
		
		if(!retryExecutor.isTerminated() && !retryExecutor.isShutdown()){  // cancel pooling task
			List<Runnable> tasks = retryExecutor.shutdownNow();
			if(tasks != null){
				Iterator<Runnable> iter = tasks.iterator();
				while(iter.hasNext()){
					Runnable r = iter.next();
					if(r instanceof FutureTask){
						@SuppressWarnings("unchecked")
						FutureTask<?> fr = (FutureTask<Object>)r;
						fr.cancel(true);
					}
				}
			}
		}
	}
	
	synchronized boolean isWaitting(){
		return workerIsWaitting;
	}
	
	synchronized void setWaitting(boolean waitting){
		workerIsWaitting = waitting;
	}
	
	private class MyThread extends Thread{	
		public MyThread(){
			this(LOG_TAG);
		}
		
		public MyThread(String threadName){
			super(threadName);
		}
		
		private boolean isRetryingTask(MusicPlayAlongTask<?> task){
			return task.getState() == MusicPlayAlongTask.STATE_RETRY;
		}
		
		@Override
		public void run() {
			// Thread.run does nothing here because no Runnable target was given, so all the work
			// is in the loop below.
			if(isEmptyTaskQueue()){
				setWaitting(true);
			}
			
			super.run();
			
			while(isAlive() && !isInterrupted()){
				if(isEmptyTaskQueue()){
					//waitting for 3 seconds.
					boolean needWait = true;
					// Polls the queue once a second for up to three seconds before blocking, so a
					// steady stream of tasks avoids wait/notify.
					for(int i = 0; i < 3; i++){
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							Log.e(LOG_TAG, "The exception from manager task handler:" + e, e);
							// Catching the exception clears the interrupt flag, so it is set again
							// for the loop condition to see.
							interrupt();
						}
						
						if(!isEmptyTaskQueue()){
							needWait = false;
							break;
						}
					}
					
					if(needWait){
						setWaitting(true);
						// Synchronizes on this thread object, which is the same monitor the other
						// methods notify on. The emptiness check is repeated inside it, so a task
						// added just before does not leave the worker blocked.
						synchronized(this){
							try {
								if(taskQueue.isEmpty())
									wait();
							} catch (InterruptedException e) {
								Log.e(LOG_TAG, "The exception from manager task handler:" + e, e);
								interrupt();
							}
						}
					}
				}
				
				if(isWaitting())
					setWaitting(false);
				
				if(isInterrupted())
					break;
				
				MusicPlayAlongTask<?> task = pollTask();
				if(task != null && !task.isCancelled() && !task.isDone()){
					if(task.getState() == MusicPlayAlongTask.STATE_NEW){
						task.setState(MusicPlayAlongTask.STATE_PENDING);
					}
					
					// A RETRY task is not run itself; retry schedules a new copy of it on the
					// retry executor.
					if(isRetryingTask(task)){
						retry(task);
						continue;
					}
					
					if(task instanceof TransactionTask){
						executeTransactionTask((TransactionTask<?>)task);
					}else{
						// Any task that is not a TransactionTask is cast to SingleTask.
						executeSingleTask((SingleTask<?>)task);
					}
				}
			}
			
			// After an interrupt, every task still queued is drained and cancelled so none is left
			// pending.
			if(isInterrupted() && !isEmptyTaskQueue()){
				while(true){
					MusicPlayAlongTask<?> task = pollTask();
					if(task == null){
						break;
					}
					
					if(task != null && !task.isCancelled() && !task.isDone()){
						task.cancel(true);
					}
				}
			}
		}
	}
	
	private class ThreadWorkingListener extends ThreadExecuteListener{
		
		@Override
		public void closeFinishingExecuteTask(MusicPlayAlongTask<?> task,
				Throwable t) {
			// Returns without waking the worker when the task's state is below 4 or is RETRY.
			if(task != null && 
					( task.getState() < 4 || 
							task.getState() == MusicPlayAlongTask.STATE_RETRY ) ){
				return ;
			}
			
			if(worker == null 
					|| !worker.isAlive() 
					|| worker.isInterrupted()
					|| !isWaitting()){
				
			}else{				
				synchronized(worker){
					worker.notify();
				}
			}
		}

		@Override
		public void performFinishingExecuteTask(MusicPlayAlongTask<?> task,
				Throwable t) {
		}

		@Override
		public void performStartingExecuteTask(Thread taskThread,
				MusicPlayAlongTask<?> task) {
		}

		@Override
		public boolean autoRetry(MusicPlayAlongTask<?> task) {
			// Returns true only when retry created a copy; the transaction pool falls back to
			// reporting the exception on false.
			if(retry(task) != null){
				if(worker == null 
						|| !worker.isAlive() 
						|| worker.isInterrupted()
						|| !isWaitting()){
					
				}else{				
					synchronized(worker){
						worker.notify();
					}
				}
				return true;
			}
			return false;
		}
	}
	
	private class MyRejectedHandler implements RejectedExecutionHandler{
		
		private MyRejectedHandler(RejectedExecutionHandler defaultAbortHandler){
			this.abortPolicy = defaultAbortHandler;
		}
		
		private RejectedExecutionHandler abortPolicy;
		
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			try{
				// AbortPolicy always throws RejectedExecutionException, so the work below is in
				// the catch block.
				abortPolicy.rejectedExecution(r, executor);
			}catch(RejectedExecutionException rej){
				// retry only when the pool and its queue are both full
				boolean retryTask = true;
				try{
					int size = executor.getQueue().size();				
					int activeCount = executor.getActiveCount();
					int maximum = executor.getMaximumPoolSize();
					// Resubmission is allowed only when the pool is saturated, with active threads
					// at the maximum and the queue at queueSize. For example, with maximum 4 and
					// queueSize 6, 4 active and 6 queued lead to a retry, but 3 active does not.
					if(activeCount != maximum 
							|| size != queueSize){
						Log.w(LOG_TAG, "" + rej);
						retryTask = false;
					}
				}catch(Throwable t){
					// If the pool state can't be read, a MusicPlayAlongTask is marked rejected
					// without an exception and reported on another thread before the error is
					// rethrown.
					if(retryTask && r instanceof MusicPlayAlongTask){
						MusicPlayAlongTask<?> task = (MusicPlayAlongTask<?>)r;
						MusicPlayAlongWorkingNotifier notifier = new MusicPlayAlongWorkingNotifier();
						task.setException(null);
						task.toRejectedState();
						notifier.notifyOnAnotherThread(task, manager);
					}
					throw t;
				}
				
				if(retryTask && r instanceof MusicPlayAlongTask){
					MusicPlayAlongTask<?> task = (MusicPlayAlongTask<?>)r;
					if(task!= null && task.canRetryOnRejected()){		
						// Resubmits to the executor that rejected it. A further rejection
						// re-enters this handler, so this repeats until canRetryOnRejected returns
						// false or the pool has room again.
						task.increaseRetryTimesOnRejected();
						if(executor == singleTaskPooling){
							executeSingleTask((SingleTask<?>)task);
						}else if(executor == transactionExecutor){
							executeTransactionTask((TransactionTask<?>)task);
						}else if(executor == retryExecutor){
							executeRetryTask(task);
						}
					}else {
						MusicPlayAlongWorkingNotifier notifier = new MusicPlayAlongWorkingNotifier();
						task.setException(rej);
						task.toRejectedState();
						notifier.notifyOnAnotherThread(task, manager);
					}
				}else if(retryTask && r instanceof AbstractScheduledThreadPool.DecoraterTask){
					
				}else if(r instanceof MusicPlayAlongTask){
					MusicPlayAlongTask<?> task = (MusicPlayAlongTask<?>)r;
					MusicPlayAlongWorkingNotifier notifier = new MusicPlayAlongWorkingNotifier();
					task.setException(rej);
					task.toRejectedState();
					notifier.notifyOnAnotherThread(task, manager);
				}
			}
		}
	}
}
