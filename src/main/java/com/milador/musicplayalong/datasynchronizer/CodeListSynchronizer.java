package com.milador.musicplayalong.datasynchronizer;

import android.content.Context;

import com.milador.lib.app.datasync.MiladorDataSyncHelper;
import com.milador.lib.app.datasync.MiladorDataSyncTask;
import com.milador.lib.model.database.DataSyncTaskTable;
import com.milador.lib.model.entity.DataSyncResult;
import com.milador.musicplayalong.common.appmodel.AppModelHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;

/**
 * Fetches the system code list through AppModelHelper. Once that succeeds, it disables its own
 * task (id 0) and enables task 13, the app-init sync. TaskFinishingHandler applies the same switch
 * through the sync helper when a successful result for task 0 finishes.
 */
public class CodeListSynchronizer extends SimpleRemoteDataSynchronizer {

	public static final class TaskFinishingHandler
			implements MiladorDataSyncTask.MiladorDataSyncTaskFinishingListener {

		@Override
		public void onDataSyncFinishing(
				Context context, MiladorDataSyncHelper helper, DataSyncResult result) {

			// Acts only on a successful result from task 0, so results from other tasks never
			// toggle anything.
			if (result.isSuccess() && result.getTaskId() == 0) {

				helper.setTaskEnabled(context, result.getTaskId(), false);
				helper.setTaskEnabled(context, 13, true);
			}
		}
	}


	public CodeListSynchronizer() {

		this(0);
	}


	private CodeListSynchronizer(int taskId) {

		super(taskId);
	}


	@Override
	public int doSyncData(Context context) {

		AppModelHelper helper = AppModelHelper.appModelHelper(context);

		// Any exception, including one from the table updates after a successful fetch, is printed
		// and turns into ID_SYNC_FAILURE, because the success return sits inside the try.
		try {
			if (helper.syncFeatchSystemDataSet() != null) {

				MiladorDataSyncHelper syncHelper =
						MiladorDataSyncHelper.getInstance();

				if (syncHelper != null) {

					RuntimeExceptionDao<DataSyncTaskTable, Integer> d = syncHelper.getDao(context);

					DataSyncTaskTable t = d.queryForId(13);
					t.setEnabled(true);
					d.update(t);

					t = d.queryForId(getTaskId());
					t.setEnabled(false);
					d.update(t);
				}
				return getTaskId();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ID_SYNC_FAILURE;

	}
}
