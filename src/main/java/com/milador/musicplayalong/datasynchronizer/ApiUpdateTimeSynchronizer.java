package com.milador.musicplayalong.datasynchronizer;

import android.content.Context;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.api.ApiWorkerV3;
import com.milador.musicplayalong.apiwork.sys.ApiUpdateTimeHelper;
import com.milador.musicplayalong.apiwork.sys.ApiUpdateTimeWork;

import java.util.List;

/**
 * Fetches the server's API update times and hands them to ApiUpdateTimeHelper.doCheck. It runs
 * only through BaseDataSynchronizer.doSyncData, after the network and resume checks pass.
 */
public class ApiUpdateTimeSynchronizer extends BaseDataSynchronizer {

	public ApiUpdateTimeSynchronizer(int taskId) {
		super(taskId);
	}

	@Override
	protected int syncDataWithNetwork(Context context) {

		ApiWorkerV3.Builder builder = new ApiWorkerV3.Builder<>(context.getApplicationContext());

		ApiUpdateTimeWork apiWork = new ApiUpdateTimeWork();

		builder.
				setApiId(R.string.api_sys_api_update_time).
				setApiWork(apiWork);

		ApiWorkerV3 worker = builder.build();

		// Stays null if the call throws, which the success test below treats as failure.
		List results = null;
		try {
			results = (List) worker.call();
		} catch (Exception e) {
			e.printStackTrace();
		}

		boolean success = (results != null && ApiUpdateTimeHelper.doCheck(context, results));

		// On success the task row is set to wait with the current time, and the task id is
		// returned in place of ID_SYNC_FAILURE.
		if (success) {
			updateToWait(context);
			return getTaskId();
		}

		return ID_SYNC_FAILURE;
	}
}
