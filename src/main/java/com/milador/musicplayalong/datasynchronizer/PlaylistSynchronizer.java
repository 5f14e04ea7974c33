/*
 * Runs PlaylistSyncWork through the local data executor against the GartetorDBHelper database. It
 * returns task id 10 when the work produces any non-null String; null or an exception yields
 * ID_SYNC_FAILURE.
 */
package com.milador.musicplayalong.datasynchronizer;

import android.content.Context;

import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.apiwork.usr.PlaylistSyncWork;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.util.ExecutorUtils;

public class PlaylistSynchronizer extends SimpleRemoteDataSynchronizer
{
	public PlaylistSynchronizer()
	{
		this(10);
	}

	private PlaylistSynchronizer(int taskId)
	{
		super(taskId);
	}

	@Override
	public int doSyncData(Context context)
	{
		LocalDataExecutor executor = ExecutorUtils.dataExecutor(context.getApplicationContext());

		try
		{
			// The executor and the database helper are both obtained from the application context
			// rather than from the caller's context.
			String syncResult = (String) executor.setDatabaseHelper(GartetorDBHelper.getDatabaseHelper(context
					.getApplicationContext())).setExecutionHandler(new PlaylistSyncWork()).execute();

			if(syncResult != null)
			{
				return getTaskId();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return ID_SYNC_FAILURE;
	}
}
