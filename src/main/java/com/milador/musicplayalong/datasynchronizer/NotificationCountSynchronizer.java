/*
 * Asks the API for the message count with the stored token, through ApiWorkerV3 and
 * NotificationCountWork. It returns task id 9 when a GartetorNotification comes back; a null reply
 * or any exception gives ID_SYNC_FAILURE.
 */
package com.milador.musicplayalong.datasynchronizer;

import android.content.Context;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.api.ApiWorkerV3;
import com.milador.musicplayalong.apiwork.sys.NotificationCountWork;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorNotification;

public class NotificationCountSynchronizer extends SimpleRemoteDataSynchronizer
{
	public NotificationCountSynchronizer()
	{
		this(9);
	}

	private NotificationCountSynchronizer(int taskId)
	{
		super(taskId);
	}

	@Override
	public int doSyncData(Context context)
	{
		ApiWorkerV3.Builder<GartetorNotification> bandSyncBuilder = new ApiWorkerV3.Builder<>(context);
		String tokenId = SharedPrefManager.shared().getTokenId();
		bandSyncBuilder.setApiId(R.string.api_noti_message_count).setTokenId(tokenId).setApiWork(
				new NotificationCountWork());
		ApiWorkerV3<GartetorNotification> bandSyncWorker = bandSyncBuilder.build();
		GartetorNotification gartetorNotification = null;

		try
		{
			// call() returns the reply directly, so doSyncData waits here until the request
			// finishes.
			gartetorNotification = bandSyncWorker.call();
			if(gartetorNotification != null)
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
