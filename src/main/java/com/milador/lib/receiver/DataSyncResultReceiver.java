/*
 * Broadcast receiver that listens for the sync-done action, reads the result id and the
 * DataSyncResult from the intent extras, and passes both to the subclass's onResultComming.
 * registerTo registers it globally with a filter for that single action.
 */
package com.milador.lib.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milador.lib.model.entity.DataSyncResult;

public abstract class DataSyncResultReceiver extends MiladorBaseReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String actionName = intent.getAction();

		if ("com.milador.lib.app.datasync.SYNCHRONIZER_DONE".equals(actionName)) {
			// A missing result_id arrives as -2, and a missing data_sync_result arrives as null.
			int resultID = intent.getIntExtra("result_id", -2);

			DataSyncResult result = (DataSyncResult) intent
					.getParcelableExtra("data_sync_result");

			onResultComming(resultID, result);
		}
	}

	protected abstract void onResultComming(int resultId, DataSyncResult result);

	/**
	 * Returns false when the context is null, in which case nothing is registered.
	 */
	public final boolean registerTo(Context context) {
		boolean isRegistered = false;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.milador.lib.app.datasync.SYNCHRONIZER_DONE");
		isRegistered = registerTo(context, filter);

		return isRegistered;
	}

}
