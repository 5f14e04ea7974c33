/*
 * Base for managers that queue MusicPlayAlongTask work on a TaskHandler and keep a registry from
 * action strings to result listeners. Subclasses build single or transaction tasks through
 * TaskUtils, optionally register an action-wide listener, then hand the task to the handler. When
 * a task finishes, the notifier reads this registry through getActionListener to reach every
 * listener of that action. stop shuts the handler down and empties the registry.
 */
package com.milador.lib.model.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.model.manager.task.SingleTask;
import com.milador.lib.model.manager.task.TaskUtils;
import com.milador.lib.model.manager.task.TransactionTask;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

public abstract class MusicPlayAlongManager{
    /**
     * Fixed at 2 rather than read from the device, and used by the one-argument constructor for
     * both core and maximum pool size.
     */
    private static int NUMBER_OF_CORES = 2;

    private Context context;

    private TaskHandler taskHandler;

    /**
     * Each action maps to a CopyOnWriteArraySet, so notifier iteration runs over a snapshot and
     * tolerates listeners being added or removed meanwhile.
     */
    private final Map<String, Set<TaskResultListener>> actionListener;

    static final String LOG_TAG = "MusicPlayAlongManager";

    protected MusicPlayAlongManager(Context context, int corePoolSize, int maxPoolSize, int keepAlive, TimeUnit unit){
        actionListener = new ConcurrentHashMap<String, Set<TaskResultListener>>();

        this.context = context;
        taskHandler = new TaskHandler(this, corePoolSize, maxPoolSize, keepAlive, unit);
    }

    protected MusicPlayAlongManager(Context context, int corePoolSize, int maxPoolSize, int queueSize, int keepAliveTime, TimeUnit unit){
        actionListener = new ConcurrentHashMap<String, Set<TaskResultListener>>();

        this.context = context;
        taskHandler = new TaskHandler(this, corePoolSize, maxPoolSize, queueSize, keepAliveTime, unit);
    }

    protected MusicPlayAlongManager(Context context){
        // Default pool: 2 core and 2 maximum threads, with a keep-alive of 1 second.
        this(context, NUMBER_OF_CORES, NUMBER_OF_CORES, 1, TimeUnit.SECONDS);
    }

    public Context getContext(){
        return context;
    }

    public void setDelay(long delay){
        taskHandler.setDelay(delay);
    }

    public synchronized boolean actionExists(String action){
        if(action != null && action.length() > 0){
            return actionListener.containsKey(action);
        }

        return false;
    }

    /**
     * Returns true only when the listener is newly added. A null listener or an empty action
     * returns false, and registering the same listener twice for "a" gives true and then false.
     * The first registration for an action creates its set.
     */
    public <T> boolean registerListener(String action, TaskResultListener<T> listener){
        if(listener != null && !TextUtils.isEmpty(action)){
            Set<TaskResultListener> listeners = null;

            if(actionListener != null){
                if(!actionListener.containsKey(action)){
                    listeners = new CopyOnWriteArraySet<TaskResultListener>();
                    actionListener.put(action, listeners);
                }else{
                    listeners = actionListener.get(action);
                }
            }

            if(listeners != null){
                if(!listeners.contains(listener)){
                    return listeners.add(listener);
                }
            }
        }

        return false;
    }

    /**
     * Removes the listener from the first action set found holding it and then stops, so a
     * listener registered under several actions stays in the others. Emptied sets remain in the
     * map, so actionExists still reports true for their actions.
     */
    public boolean unregisterListener(TaskResultListener listener){
        if(actionListener != null){
            Set<TaskResultListener> listeners = null;

            for(String action : actionListener.keySet()){
                if(action != null){
                    listeners = actionListener.get(action);

                    if(listeners.contains(listener)){
                        listeners.remove(listener);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns null for an empty or unregistered action, and callers must check for that before
     * iterating.
     */
    public <T> Iterator<TaskResultListener> getActionListener(String action){
        if(!TextUtils.isEmpty(action)){
            if(actionListener.containsKey(action)){
                return actionListener.get(action).iterator();
            }
        }

        return null;
    }

    protected <T> boolean beginTaskTransaction(TransactionTask<T> transaction){
        if(transaction != null){
            return taskHandler.addTask(transaction);
        }

        return false;
    }

    public <T> boolean addTask(MusicPlayAlongTask<T> task){
        return taskHandler.addTask(task);
    }

    /**
     * A task in the exception or waiting-for-command state is cancelled and marked finished here,
     * returning true whatever cancel returned. Any other task goes to the handler, and the result
     * is whether the task now reports itself cancelled.
     */
    public <T> boolean cancelTask(MusicPlayAlongTask<T> task){
        if(task != null){
            if(task.getState() == MusicPlayAlongTask.STATE_EXCEPTION || task.getState() == MusicPlayAlongTask.STATE_WATTING_FOR_COMMAND){
                task.cancel(true);
                task.setState(MusicPlayAlongTask.STATE_FINISH);
                
                return true;
            }
            
            taskHandler.cancelTask(task);

            return task != null ? task.isCancelled() : false;
        }

        return false;
    }

    public <T> void endTransaction(TransactionTask<T> transcation){
        cancelTask(transcation);
    }

    public <T> MusicPlayAlongTask<T> retry(MusicPlayAlongTask<T> task){
        return taskHandler.retry(task);
    }

    /**
     * The action listener is registered before the task is queued, so it is already in the map if
     * the task completes at once. The task is returned even when the handler refuses it.
     */
    protected <T> SingleTask<T> addSingleTask(String action, Runnable task, T result, TaskResultListener<T> listener, TaskResultListener<T> actionListener, int state){
        SingleTask<T> singleTask = null;

        singleTask = TaskUtils.obtainSigleTask(action, task, result, listener, state);

        if(actionListener != null){
            registerListener(action, actionListener);
        }

        addTask(singleTask);

        return singleTask;
    }

    protected <T> SingleTask<T> addSingleTask(String action, Callable<T> task, TaskResultListener<T> listener, TaskResultListener<T> actionListener, int state){
        SingleTask<T> singleTask = null;

        singleTask = TaskUtils.obtainSigleTask(action, task, listener, state);

        if(actionListener != null){
            registerListener(action, actionListener);
        }

        addTask(singleTask);

        return singleTask;
    }

    protected <T> TransactionTask<T> addTransactionTask(String action, TaskResultListener<T> listener, TaskResultListener<T> actionListener, int state, Callable... callables){
        TransactionTask<T> transcationTask = null;

        transcationTask = TaskUtils.obtainTransaction(action, listener, state);
        // Null callables are skipped, and the rest are appended in argument order.
        if(callables != null){
            for(Callable task : callables){
                if(task != null){
                    transcationTask.appendTask(task);
                }
            }
        }

        if(actionListener != null){
            registerListener(action, actionListener);
        }

        Log.d(LOG_TAG, "Queue transaction task ... " + action);
        addTask(transcationTask);

        return transcationTask;
    }

    /**
     * Clears every registration, so listeners must be registered again if the manager is used
     * after stop.
     */
    public void stop(){
        taskHandler.stopHandler();

        if(!actionListener.isEmpty()){
            actionListener.clear();
        }
    }
}
