/*
 * Extends ScheduledThreadPoolExecutor so that every task it schedules is wrapped in a
 * DecoraterTask that remembers the MusicPlayAlongTask it came from. The executor calls
 * decorateTask when a task is scheduled and queues the returned wrapper. The wrapper forwards
 * delay, ordering, running, cancelling and result calls to the executor's own future. Subclasses
 * can therefore recover the original task from a queued item through getOrgTask. They can also
 * read the manager and listener that the package-private setters attach.
 */
package com.milador.lib.model.manager;

import com.milador.lib.model.manager.task.MusicPlayAlongTask;

import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

abstract class AbstractScheduledThreadPool extends ScheduledThreadPoolExecutor{
    protected ThreadExecuteListener executeListener;
    
    protected MusicPlayAlongManager manager;
    
    protected AbstractScheduledThreadPool(int corePoolSize, RejectedExecutionHandler handler){
        super(corePoolSize, handler);
    }

    protected AbstractScheduledThreadPool(int corePoolSize){
        super(corePoolSize);
    }

    void setMusicPlayAlongManager(MusicPlayAlongManager manager){
        this.manager = manager;
    }

    void setThreadExecuteListener(ThreadExecuteListener executeListener){
        this.executeListener = executeListener;
    }

    /**
     * The instanceof test is false for null, so a null runnable counts as a plain task.
     */
    protected boolean isMusicPlayAlongTask(Runnable runnable){
        if(runnable instanceof MusicPlayAlongTask<?>){
            return true;
        }

        return false;
    }

    protected boolean isMusicPlayAlongTask(Callable callable){
        if(callable instanceof MusicPlayAlongTask){
            return true;
        }
        return false;
    }

    /**
     * Plain runnables are still wrapped, with a null original task, so every queued item has the
     * same type and getOrgTask returns null for them.
     */
    @Override
    protected <V> RunnableScheduledFuture<V> decorateTask(Runnable runnable, RunnableScheduledFuture<V> task){
        if(isMusicPlayAlongTask(runnable)){
            return new DecoraterTask<V>((MusicPlayAlongTask<V>)runnable, task);
        }
        return new DecoraterTask<V>(null, task);
    }

    @Override
    protected <V> RunnableScheduledFuture<V> decorateTask(Callable<V> callable, RunnableScheduledFuture<V> task){
        if(isMusicPlayAlongTask(callable)){
            return new DecoraterTask<V>((MusicPlayAlongTask<V>)callable, task);
        }
        return new DecoraterTask<V>(null, task);
    }

    /**
     * Keeps no state beyond the two references. Completion, cancellation and the result all live
     * in scheduledFuture, so cancelling through this wrapper does not call anything on orgTask.
     */
    static class DecoraterTask<T> implements RunnableScheduledFuture<T>{
        private MusicPlayAlongTask<T> orgTask;
        
        private RunnableScheduledFuture<T> scheduledFuture;

        DecoraterTask(MusicPlayAlongTask<T> task, RunnableScheduledFuture<T> scheduledFuture){
            this.orgTask = task;
            this.scheduledFuture = scheduledFuture;
        }

        MusicPlayAlongTask<T> getOrgTask(){
            return orgTask;
        }

        @Override
        public long getDelay(TimeUnit unit){
            return scheduledFuture.getDelay(unit);
        }

        @Override
        public void run(){
            scheduledFuture.run();
        }

        @Override
        public boolean isPeriodic(){
            return scheduledFuture.isPeriodic();
        }

        /**
         * When the other item is also a wrapper, the JDK's ScheduledFutureTask does not recognise
         * it and compares remaining delays instead of its internal sequence numbers.
         */
        @Override
        public int compareTo(Delayed delayed){
            return scheduledFuture.compareTo(delayed);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning){
            return scheduledFuture.cancel(mayInterruptIfRunning);
        }

        @Override
        public boolean isCancelled(){
            return scheduledFuture.isCancelled();
        }

        @Override
        public boolean isDone(){
            return scheduledFuture.isDone();
        }

        @Override
        public T get() throws InterruptedException, ExecutionException{
            return scheduledFuture.get();
        }

        @Override
        public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException{
            return scheduledFuture.get(timeout, unit);
        }
    }
}
