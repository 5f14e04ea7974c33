/*
 * Callback receiving a failed task, its manager and the throwable raised.
 */
package com.milador.musicplayalong.commons.manager;

import com.milador.musicplayalong.commons.manager.task.MusicPlayAlongTask;

public interface TaskExceptionListener <T> {
	void onException(MusicPlayAlongTask<T> task,MusicPlayAlongManager manager,Throwable t);
}
