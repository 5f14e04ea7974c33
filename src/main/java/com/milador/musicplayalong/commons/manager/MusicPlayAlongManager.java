/*
 * Base for managers that run tasks through a TaskHandler built at construction and report results
 * to listeners grouped by action string. Subclasses queue single tasks or transactions through the
 * protected add methods. These methods can register an observer for the action before handing the
 * task to the handler. Notifiers later read the listeners for an action through getActionListener.
 * cancelTask finishes tasks that sit idle in the error or waiting states itself and passes all
 * other tasks to the handler. stop shuts the handler down and drops every registered listener.
 */
package com.milador.musicplayalong.commons.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.milador.musicplayalong.commons.manager.task.MusicPlayAlongTask;
import com.milador.musicplayalong.commons.manager.task.SingleTask;
import com.milador.musicplayalong.commons.manager.task.TaskUtils;
import com.milador.musicplayalong.commons.manager.task.TransactionTask;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

public abstract class MusicPlayAlongManager {
	/**
	 * Package-private so that the thread pools and the notifier log under the same tag.
	 */
	final static String LOG_TAG = "MusicPlayAlongManager";
	private static int NUMBER_OF_CORES = 2;
	private Context context;
	private TaskHandler taskHandler;
	/**
	 * Maps each action to its listeners. The copy-on-write sets let notifiers iterate over a
	 * snapshot while listeners are being removed.
	 */
	private final Map<String, Set<TaskResultListener>> actionListener = new ConcurrentHashMap<String, Set<TaskResultListener>>();

	protected MusicPlayAlongManager(Context appCtx, int threadPoolSize,
			int threadPoolMaxSize, int keepAliveTime, TimeUnit timeUnit) {
		this.context = appCtx;
		taskHandler = new TaskHandler(this, threadPoolSize, threadPoolMaxSize,
				keepAliveTime, timeUnit);
	}

	protected MusicPlayAlongManager(Context appCtx) {
		// Defaults are two core threads, two maximum threads and an idle keep-alive of one second.
		this(appCtx, NUMBER_OF_CORES, NUMBER_OF_CORES, 1, TimeUnit.SECONDS);
	}

	public Context getContext() {
		return context;
	}

	public void setDelay(long delay) {
		taskHandler.setDelay(delay);
	}

	public synchronized boolean actionExists(String act) {
		// The guard also keeps a null key away from ConcurrentHashMap, which rejects null keys.
		if (act == null || act.length() <= 0)
			return false;
		return actionListener.containsKey(act);

	}

	public <T> boolean registerListener(String action,
			TaskResultListener<T> trl) {
		if (trl == null || TextUtils.isEmpty(action))
			return false;
		Set<TaskResultListener> cb = null;
		if (actionListener != null) {
			// The first listener for an action creates that action's set, and later listeners join
			// it.
			if (actionListener.containsKey(action)) {
				cb = actionListener.get(action);
			} else {
				cb = new CopyOnWriteArraySet<TaskResultListener>();
				actionListener.put(action, cb);
			}
		}
		// A listener already present for the action makes this return false and leaves the set
		// unchanged.
		return (cb != null && !cb.contains(trl)) ? cb.add(trl) : false;
	}

	public boolean unregisterListener(TaskResultListener listener) {
		if (actionListener != null) {
			Set<String> keyset = actionListener.keySet();
			Iterator<String> keys = keyset.iterator();
			// Scanning stops at the first action whose set holds the listener. A listener
			// registered under several actions is therefore removed from only one of them per
			// call.
			while (keys.hasNext()) {
				String k = keys.next();
				if (k != null) {
					Set<TaskResultListener> vset = actionListener.get(k);
					if (vset.contains(listener)) {
						vset.remove(listener);
						return true;
					}
				}
			}
		}
		return false;
	}

	public <T> Iterator<TaskResultListener> getActionListener(String action) {
		// Returns null rather than an empty iterator for unknown or empty actions, so callers must
		// check for null.
		if (TextUtils.isEmpty(action) || !actionListener.containsKey(action))
			return null;
		return actionListener.get(action).iterator();
	}

	protected <T> boolean beginTaskTransaction(TransactionTask<T> task) {
		return (task != null) ? taskHandler.addTask(task) : false;
	}

	protected <T> boolean addTask(MusicPlayAlongTask<T> task) {
		Log.d(LOG_TAG, "adding single task ... adding task = " + task);
		boolean queued = taskHandler.addTask(task);
		if (!queued) {
			Log.d(LOG_TAG, "adding single task ... fail to queue task ");
		}
		return queued;
	}

	/**
	 * Tasks in state EXCEPTION or WATTING_FOR_COMMAND are cancelled here, set to FINISH, and true is returned. Any other
	 * task goes through the handler, and the result is the task's own cancelled flag.
	 */
	public <T> boolean cancelTask(MusicPlayAlongTask<T> task) {
		if (task == null)
			return false;
		if (task.getState() == MusicPlayAlongTask.STATE_EXCEPTION
				|| task.getState() == MusicPlayAlongTask.STATE_WATTING_FOR_COMMAND) {
			task.cancel(true);
			task.setState(MusicPlayAlongTask.STATE_FINISH);
			return true;
		} else {
			taskHandler.cancelTask(task);
		}

		if (task != null) {
			return task.isCancelled();
		}
		return false;
	}

	public <T> void endTransaction(TransactionTask<T> t) {
		// Ending a transaction is simply cancelling it, so the same state rules as cancelTask
		// apply.
		cancelTask(t);
	}

	public <T> MusicPlayAlongTask<T> retry(MusicPlayAlongTask<T> task) {
		return taskHandler.retry(task);
	}

	protected <T> SingleTask<T> addSingleTask(String act, Runnable callee,
			T returnValue, TaskResultListener<T> callerListener,
			TaskResultListener<T> observeListener, int autoRetryTimes) {
		SingleTask<T> task = TaskUtils.obtainSigleTask(act,
				callee, returnValue, callerListener, autoRetryTimes);
		// The observer is registered under the action before the task is queued, so it is already
		// in place when the task finishes.
		if (observeListener != null)
			this.registerListener(act, observeListener);
		// The queuing result is only logged, so a task that the handler refuses is still returned
		// to the caller.
		this.addTask(task);
		return task;
	}

	protected <T> SingleTask<T> addSingleTask(String act, Callable<T> callee,
			TaskResultListener<T> callerListener,
			TaskResultListener<T> observeListener, int autoRetryTimes) {
		SingleTask<T> task = TaskUtils.obtainSigleTask(act,
				callee, callerListener, autoRetryTimes);
		if (observeListener != null)
			this.registerListener(act, observeListener);
		Log.d(LOG_TAG, "Queue single task ... action = " + act);
		this.addTask(task);
		return task;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected <T> TransactionTask<T> addTransactionTask(String act,
			TaskResultListener<T> callerListener,
			TaskResultListener<T> observeListener, int autoRetryTimes,
			Callable... callees) {
		TransactionTask<T> transaction = TaskUtils.obtainTransaction(act,
				callerListener, autoRetryTimes);
		// Null callees are skipped, and a null or empty array gives a transaction with no appended
		// steps.
		if (callees != null) {
			for (Callable callee : callees)
				if (callee != null)
					transaction.appendTask(callee);
		}
		if (observeListener != null)
			this.registerListener(act, observeListener);
		Log.d(LOG_TAG, "Queue transaction task ... " + act);
		this.addTask(transaction);
		return transaction;
	}

	public void stop() {
		Log.d(LOG_TAG, "begin stopping ...");
		taskHandler.stopHandler();
		if (!actionListener.isEmpty()) {
			actionListener.clear();
		}
		Log.d(LOG_TAG, "All resource of manager closed ...");
	}
}
