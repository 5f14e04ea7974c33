/*
 * Same task-id holder as SimpleDataSynchronizer, but it implements MiladorRemoteDataSynchronizer.
 * Subclasses return getTaskId() on success, and the no-argument constructor leaves the id at 0.
 */
package com.milador.musicplayalong.datasynchronizer;

import com.milador.lib.app.datasync.MiladorRemoteDataSynchronizer;

public abstract class SimpleRemoteDataSynchronizer implements MiladorRemoteDataSynchronizer
{
	private int taskId;

	protected SimpleRemoteDataSynchronizer()
	{
	}

	protected SimpleRemoteDataSynchronizer(int taskId)
	{
		this.taskId = taskId;
	}

	protected int getTaskId()
	{
		return taskId;
	}

}
