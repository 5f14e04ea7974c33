/*
 * Holds the task id a subclass passes in, so doSyncData can return it as its success value; the
 * no-argument constructor leaves it at 0.
 */
package com.milador.musicplayalong.datasynchronizer;

import com.milador.lib.app.datasync.MiladorDataSynchronizer;

public abstract class SimpleDataSynchronizer implements MiladorDataSynchronizer
{
	private int taskId;

	protected SimpleDataSynchronizer()
	{
	}

	protected SimpleDataSynchronizer(int taskId)
	{
		this.taskId = taskId;
	}

	protected int getTaskId()
	{
		return taskId;
	}
}
