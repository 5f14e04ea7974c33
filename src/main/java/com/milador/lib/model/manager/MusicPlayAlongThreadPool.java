/*
 * Runs MusicPlayAlongTask work on a ThreadPoolExecutor and uses its beforeExecute and afterExecute
 * hooks to move each task through its states. beforeExecute records the worker thread and advances
 * a pending task. afterExecute either marks the task failed and schedules a retry through the
 * ThreadExecuteListener, or advances it on success, and hands single tasks to
 * MusicPlayAlongWorkingNotifier. Runnables that are not tasks, and tasks about to be cancelled, go
 * straight to the superclass hooks. The manager and listener come from package-private setters and
 * may be null.
 */
package com.milador.lib.model.manager;

import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.model.manager.task.SingleTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class MusicPlayAlongThreadPool extends ThreadPoolExecutor{
    private MusicPlayAlongManager manager;

    private ThreadExecuteListener executeListener;

    MusicPlayAlongThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory){
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    MusicPlayAlongThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue){
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    void setThreadExecuteListener(ThreadExecuteListener executeListener){
        this.executeListener = executeListener;
    }
    
    void setMusicPlayAlongManager(MusicPlayAlongManager manager){
        this.manager = manager;
    }

    /**
     * Returns the cast task, or null for any other runnable, including null.
     */
    private MusicPlayAlongTask<?> isMusicPlayAlongTask(Runnable runnable){
        if(runnable instanceof MusicPlayAlongTask<?>){
            return (MusicPlayAlongTask<?>)runnable;
        }

        return null;
    }

    @Override
    protected void afterExecute(Runnable runnable, Throwable throwable){
        MusicPlayAlongTask<?> performTask = isMusicPlayAlongTask(runnable);
        boolean shouldNotWorking = (performTask == null || (performTask != null && performTask.willCancel()));
        
        if(shouldNotWorking){
            super.afterExecute(runnable, throwable);
            return;
        }

        if(executeListener != null){
            executeListener.performFinishingExecuteTask(performTask, throwable);
        }

        if(performTask != null && !performTask.willCancel() && performTask.getState() == MusicPlayAlongTask.STATE_PROCESSING){
            // A task that catches its own failure reaches here with a null throwable, so the
            // exception stored on the task is checked too. An already stored exception is kept in
            // preference to the throwable.
            if(throwable != null || (throwable == null && performTask.getException() != null)){
                //有錯
                if(throwable != null && performTask.getException() == null){
                    performTask.setException(throwable);
                }

                performTask.toExceptionState();
                // A retryable failure bumps the retry count and goes to autoRetry without
                // notifying any listener.
                if(performTask.isRetryable()){
                    //重試
                    performTask.setState(MusicPlayAlongTask.STATE_RETRY);
                    performTask.setTetriedTimes(performTask.getRetriedTimes() + 1);

                    if(executeListener != null){
                        executeListener.autoRetry(performTask);
                    }
                }else{
                    //只有SingleTask自行notify error
                    if(performTask instanceof SingleTask<?>){
                        // Other task kinds, such as transactions, are not notified from here.
                        new MusicPlayAlongWorkingNotifier().notify(performTask, manager);
                    }
                }
            }else{
                //成功，notify to method listeners
                performTask.nextState();
            }
        }

        super.afterExecute(runnable, throwable);

        if(executeListener != null){
            executeListener.closeFinishingExecuteTask(performTask, throwable);
        }

        // Only a single task that ended in the completed state is notified here, after the
        // superclass hook and the listener's closing call have run.
        if(performTask instanceof SingleTask<?>){
            if(performTask.getState() == MusicPlayAlongTask.STATE_COMPLETED && !performTask.willCancel()){
                new MusicPlayAlongWorkingNotifier().notify(performTask, manager);
            }
        }
    }

    @Override
    protected void beforeExecute(Thread thread, Runnable runnable){
        MusicPlayAlongTask<?> performTask = isMusicPlayAlongTask(runnable);
        boolean shouldNotWorking = (performTask == null || (performTask != null && performTask.willCancel()));
        if(shouldNotWorking){
            super.beforeExecute(thread, runnable);
            return;
        }

        if(executeListener != null){
            executeListener.performStartingExecuteTask(thread, performTask);
        }

        if(performTask != null && !performTask.willCancel()){
            // Only a pending task is started; tasks in any other state keep their previous thread
            // and state.
            if(performTask.getState() == MusicPlayAlongTask.STATE_PENDING){
                //開始執行
                performTask.setCurrentThread(thread);
                performTask.nextState();
            }
        }

        super.beforeExecute(thread, runnable);
    }
}
