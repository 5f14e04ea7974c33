/*
 * Reads and replaces the locally cached list of test levels. onGet returns whatever rows the
 * TestLevel table holds. Only when that query yields null or an empty list does it run the sys
 * test-levels API through an executor with a TestLevelWork handler and return that result. onSave
 * takes the packed data held by the base class, wipes the table and inserts every delivered level.
 * Errors passed to handleError are ignored.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.SystemSet;
import com.milador.musicplayalong.common.appmodel.entity3.TestLevel;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.util.List;

public class LocalTestLevelWork extends
		LocalSystemDataSetWork<List<TestLevel>> {

	@Override
	protected List<TestLevel> onGet(Context context, GartetorDBHelper helper)
			throws Exception {

		List<TestLevel> list = helper.getRuntimeExceptionDao(TestLevel.class)
				.queryBuilder().query();

		// Only an empty cache triggers the network call. The list the call returns is handed back
		// as is and is not written to the table here.
		if (list == null || list.isEmpty()) {
			MiladorAPIExecutor executor = ExecutorUtils.apiExecutor(context,
					R.string.api_sys_test_lvs);
			executor.setExecutionHandler(new TestLevelWork());

			list = (List<TestLevel>) executor.execute();
		}

		return list;
	}

	@Override
	protected List<TestLevel> onSave(Context context, GartetorDBHelper helper)
			throws Exception {

		SystemSet.PackedData data = getDataSource();

		if (data != null && data.getDataList() != null) {
			RuntimeExceptionDao<TestLevel, String> dao = helper
					.getRuntimeExceptionDao(TestLevel.class);
			DeleteBuilder<TestLevel, String> deleteBuilder = dao
					.deleteBuilder();
			// Every stored row is deleted before inserting, so levels missing from the new data do
			// not survive. If the packed data or its list is null, nothing is deleted and null is
			// returned.
			deleteBuilder.delete();

			List<TestLevel> list = data.getDataList();

			for (TestLevel testLevel : list) {
				dao.createIfNotExists(testLevel);
			}

			return list;
		}

		return null;
	}

	@Override
	public void handleError(Context context, MusicPlayAlongAPIException e) {
	}

}
