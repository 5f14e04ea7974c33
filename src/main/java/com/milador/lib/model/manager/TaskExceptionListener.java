package com.milador.lib.model.manager;

import com.milador.lib.model.manager.task.MusicPlayAlongTask;

/**
 * The listener for notifying that exception task.
 * @param <T> the result type for delivering by this listener.
 */
public interface TaskExceptionListener<T> {
	/**
	 * Receives the failed task, its manager and the error that ended it.
	 */
	public void onException(MusicPlayAlongTask<T> task, MusicPlayAlongManager manager,
			Throwable exception);
}
