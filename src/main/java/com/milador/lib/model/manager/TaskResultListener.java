/*
 * Adds a completion callback with task id and result to exception delivery.
 */
package com.milador.lib.model.manager;

public interface TaskResultListener<T> extends TaskExceptionListener<T> {
	public void onCompleted(String taskId, T result);
}
