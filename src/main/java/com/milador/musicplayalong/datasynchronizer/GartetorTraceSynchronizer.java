package com.milador.musicplayalong.datasynchronizer;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.analytic.Trace;
import com.milador.musicplayalong.api.ApiWorkerV3;
import com.milador.musicplayalong.apiwork.sys.SendTraceWork;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

/**
 * Sends stored analytics traces to the server with task id 3. It first counts the traces not yet
 * reported, and stops with ID_SYNC_FAILURE when there are none, before any network call. Otherwise
 * SendTraceWork is run through ApiWorkerV3, and a true reply counts as success.
 */
public class GartetorTraceSynchronizer extends SimpleRemoteDataSynchronizer {

	public GartetorTraceSynchronizer() {
		this(3);
	}


	private GartetorTraceSynchronizer(int taskId) {
		super(taskId);
	}

	@Override
	public int doSyncData(Context context) {

		GartetorDBHelper helper = GartetorDBHelper.getDatabaseHelper(context.getApplicationContext());

		QueryBuilder<Trace, Integer> b =
				helper.getTraceDao().queryBuilder();

		b.setCountOf(true);
		try {
			b.where().eq("trace_reported", false);
			long count = b.countOf();
			Log.i("TRACE", "GartetorTrace, do sync data, count = " + count);
			if (count <= 0) return ID_SYNC_FAILURE;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		SharedPrefManager manager = SharedPrefManager.shared();

		ApiWorkerV3.Builder builder = new ApiWorkerV3.Builder<Boolean>(context.getApplicationContext());

		String token = manager.getTokenId();

		// An empty token is left off the request rather than sent blank.
		if (!TextUtils.isEmpty(token)) {
			builder.setTokenId(token);
		}

		SendTraceWork work = new SendTraceWork();

		builder.
				setApiId(R.string.api_sys_gartetor_trace).
				setApiWork(work);

		ApiWorkerV3 worker = builder.build();

		// Stays false when the call throws, and a null reply is also treated as failure below.
		Boolean result = false;

		try {
			result = (Boolean) worker.call();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (result != null && result)
			return getTaskId();

		return ID_SYNC_FAILURE;
	}
}
