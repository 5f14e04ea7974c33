/*
 * Runs one unit of work against a ModelApi and reports a T result to the listener.
 */
package com.milador.lib.ui;

import com.milador.lib.model.manager.TaskResultListener;

public interface TaskRunner<T>
{
	void run(ModelApi api, TaskResultListener<T> listener);
}
