/*
 * ModelExecutor that runs a DatabaseExecutionHandler against an ORMLite helper on the application
 * context and can convert its result with a ModelExcutedAdapter. The chainable setters must be
 * called before execute, which returns null when no handler is set. The asyncExecute variants wrap
 * this executor in an ExecutionWorker and queue it on a MusicPlayAlongManager.
 */
package com.milador.lib.model.database;

import android.content.Context;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.ModelExcutedAdapter;
import com.milador.lib.model.ModelExecutor;
import com.milador.lib.model.manager.ExecutionWorker;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.model.manager.task.SingleTask;
import com.milador.lib.model.manager.task.TaskUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

public class LocalDataExecutor<S, V> implements ModelExecutor {

	private Context context;
	private DatabaseExecutionHandler<? extends S> executionHandler;
	private ModelExcutedAdapter<S, V> excutedAdapter;
	private OrmLiteSqliteOpenHelper databaseHelper;

	public LocalDataExecutor(Context context) {
		this.context = context;
	}

	@SuppressWarnings("unchecked")
	public <H extends OrmLiteSqliteOpenHelper> H getDatabaseHelper() {
		// Unchecked cast: a caller expecting the wrong helper type fails with ClassCastException
		// where it uses the result, not here.
		return (H) databaseHelper;
	}

	public LocalDataExecutor setExcutedAdapter(ModelExcutedAdapter<S, V> excutedAdapter) {
		this.excutedAdapter = excutedAdapter;
		return this;
	}

	public LocalDataExecutor setExecutionHandler(DatabaseExecutionHandler<? extends S> executionHandler) {
		this.executionHandler = executionHandler;
		return this;
	}

	public <H extends OrmLiteSqliteOpenHelper> LocalDataExecutor setDatabaseHelper(
			H databaseHelper) {
		this.databaseHelper = databaseHelper;
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public V execute() throws Exception {
		S ret = null;
		V adaptedRet = null;

		if (null != executionHandler) {

			// preExecute runs before onExecuted and receives this executor, so any change it makes
			// here, such as to the helper, applies to the onExecuted call.
			executionHandler.preExecute(context.getApplicationContext(), this);

			ret = executionHandler.onExecuted(context.getApplicationContext(), getDatabaseHelper());

			if (null != excutedAdapter) {
				adaptedRet = excutedAdapter.onFinishing(ret);
			} else {
				// without an adapter the raw result is returned as is
				adaptedRet = (V) ret;
			}
		}

		return adaptedRet;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V> MusicPlayAlongTask<V> asyncExecute(String taskKey,
			MusicPlayAlongManager manager, TaskResultListener<V> resultLisener) {
		
		if (null != manager) {
			// Builds a task under taskKey around an ExecutionWorker for this executor, adds it to
			// the manager and returns that same task.
			SingleTask<V> task = TaskUtils.obtainSigleTask(taskKey,
					new ExecutionWorker<V>(this), resultLisener);
			manager.addTask(task);
			return task;
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V> MusicPlayAlongTask<V> asyncExecute(MusicPlayAlongManager manager,
			TaskResultListener<V> resultLisener) {

		if (null != manager) {
			return TaskUtils.queueSingleTask(manager, new ExecutionWorker<V>(
					this), resultLisener);
		}

		return null;
	}

}
