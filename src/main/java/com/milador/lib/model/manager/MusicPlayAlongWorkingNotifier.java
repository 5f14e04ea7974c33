/*
 * Delivers a finished task's outcome first to the task's own result listener and then to every
 * listener the manager holds for the task's action. notify picks the path from the task state,
 * completed or exception, and afterwards marks the task finished. notifyOnAnotherThread runs the
 * exception path on a new thread. An exception thrown by a listener callback is wrapped in
 * ManagerCallbackException and passed to that same listener's onException, so one failing callback
 * does not stop the others. An exception thrown from onException itself is not caught.
 */
package com.milador.lib.model.manager;

import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.model.manager.task.SingleTask;

import java.util.Iterator;

@SuppressWarnings({
        "unchecked", "rawtypes"
})
class MusicPlayAlongWorkingNotifier{
    // Does nothing unless the task reports done. task.get is called once per listener, and a
    // failing get is reported in the same way as a failing callback.
    private <T> void onTaskCompletedNotify(MusicPlayAlongTask<T> task, MusicPlayAlongManager manager){
        if(task.isDone()){
            TaskResultListener<T> resultListener = task.getResultListener();
            if(resultListener != null){
                try{
                    resultListener.onCompleted(task.getAction(), task.get());
                }catch(Exception e){
                    ManagerCallbackException exception = new ManagerCallbackException("There is an exception in " + task.getAction() + " completed : " + e, e);
                    resultListener.onException(task, manager, exception);
                }
            }

            if(manager != null){
                Iterator<TaskResultListener> actionListener = manager.getActionListener(task.getAction());
                if(actionListener != null){
                    TaskResultListener listener = null;

                    while(actionListener.hasNext()){
                        listener = actionListener.next();
                        if(listener != null){
                            try{
                                listener.onCompleted(task.getAction(), task.get());
                            }catch(Exception e){
                                ManagerCallbackException exception = new ManagerCallbackException("There is an exception in " + task.getAction() + " completed : " + e, e);
                                listener.onException(task, manager, exception);
                            }
                        }
                    }
                }
            }

            // Advances the task after all listeners have run, and notify then overwrites the
            // resulting state with STATE_FINISH.
            task.nextState();
        }

    }

    // The lock is this notifier instance, and the thread pool creates a new instance for every
    // notification, so the lock does not serialise notifications across those calls.
    private synchronized <T> void onTaskExcepteNotify(MusicPlayAlongTask<T> task,
            MusicPlayAlongManager manager){
        
        if(task instanceof SingleTask<?>){
            SingleTask<T> singleTask = (SingleTask<T>)task;
            if(singleTask.getResultListener() != null){
                try{
                    singleTask.getResultListener().onException(singleTask, manager, singleTask.getException());
                }catch(Exception e){
                    ManagerCallbackException exception = new ManagerCallbackException("There is an exception in " + task.getAction() + " exception : " + e, e);
                    singleTask.getResultListener().onException(task, manager, exception);
                }

                // Runs only when the single task has its own listener, so a single task without
                // one is not moved to waiting for command.
                singleTask.waittingForCommand();
            }
        }else if(task != null){
            if(task != null && task.getResultListener() != null){
                try{
                    task.getResultListener().onException(task, manager, task.getException());
                }catch(Exception e){
                    ManagerCallbackException exception = new ManagerCallbackException("There is an exception in " + task.getAction() + " exception : " + e, e);
                    task.getResultListener().onException(task, manager, exception);
                }
            }
        }

        if(manager != null && task != null){
            // Action listeners are not told about a task marked for retry or already finished.
            if(task.getState() == MusicPlayAlongTask.STATE_RETRY || task.getState() == MusicPlayAlongTask.STATE_FINISH){
                return;
            }
            
            Iterator<TaskResultListener> actionListener = manager.getActionListener(task.getAction());
            if(actionListener != null){
                TaskResultListener listener = null;

                while(actionListener.hasNext()){
                    listener = actionListener.next();
                    if(listener != null){
                        try{
                            listener.onException(task, manager, task.getException());
                        }catch(Exception e){
                            ManagerCallbackException exception = new ManagerCallbackException("There is an exception in " + task.getAction() + " exception : " + e, e);
                            listener.onException(task, manager, exception);
                        }
                    }
                }
            }
        }
    }

    protected <T> void notify(MusicPlayAlongTask<T> task, MusicPlayAlongManager manager){
        if(task == null || manager == null){
            return;
        }

        // Any state other than completed or exception, such as STATE_RETRY, falls to default and
        // leaves the task untouched.
        switch(task.getState()){
            case MusicPlayAlongTask.STATE_COMPLETED:
                onTaskCompletedNotify(task, manager);
                task.setState(MusicPlayAlongTask.STATE_FINISH);
                break;

            case MusicPlayAlongTask.STATE_EXCEPTION:
                onTaskExcepteNotify(task, manager);
                task.setState(MusicPlayAlongTask.STATE_FINISH);
                break;

            default:
        }
    }

    <T> void notifyOnAnotherThread(final MusicPlayAlongTask<T> task, final MusicPlayAlongManager manager){
        if(task == null || manager == null){
            return;
        }

        // Only a task carrying an exception is dispatched. Unlike notify, this path does not set
        // STATE_FINISH. If the thread cannot be created, the OutOfMemoryError is printed and the
        // notification is dropped.
        if(task.getException() != null){
            try{
                Thread thread = new Thread(new Runnable(){
                    @Override
                    public void run(){
                        onTaskExcepteNotify(task, manager);
                    }
                });

                thread.start();
            }catch(OutOfMemoryError e){
                e.printStackTrace();
            }
        }
    }
}
