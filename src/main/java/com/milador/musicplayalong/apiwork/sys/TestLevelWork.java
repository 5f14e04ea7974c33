/*
 * Handles a decoded API response holding a packed test-level list. preExecute must run first so
 * the executor parses into PackedData<PackedTestLevel>. onExecuted then does two local writes,
 * each through its own LocalDataExecutor. It saves the package's update time under the id
 * "ExamLevel" only if that id has no row yet. Then, when the list is present, it runs
 * LocalTestLevelWork in save mode on the package and returns that run's result.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ApiUpdateTime;
import com.milador.musicplayalong.common.appmodel.entity3.PackedTestLevel;
import com.milador.musicplayalong.common.appmodel.entity3.TestLevel;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.Date;
import java.util.List;

public class TestLevelWork implements
				ModelExecutionHandler<MiladorAPIExecutor, PackedData<PackedTestLevel>, List<TestLevel>>  {

	public TestLevelWork() {
	}
	
	@Override
	public void preExecute(Context context, MiladorAPIExecutor executor)
			throws Exception {
		// An anonymous TypeToken subclass is needed because a class literal cannot carry the
		// generic arguments the parser needs.
		executor.setEntityType(new TypeToken<PackedData<PackedTestLevel>>() {}.getType());
	}

	@Override
	public List<TestLevel> onExecuted(Context context, PackedData<PackedTestLevel> data)
			throws Exception {
		
		if(data != null && data.getData() != null) {
			
			RuntimeExceptionDao<ApiUpdateTime, String> apiUpdateTimeDao = GartetorDBHelper.getDatabaseHelper(context).getRuntimeExceptionDao(ApiUpdateTime.class);
			
			PackedTestLevel testLevel = data.getData();
			
			// idExists guards the insert, so once a time is stored for this id, this handler
			// leaves it as it is.
			if(!apiUpdateTimeDao.idExists("ExamLevel")) {
				LocalDataExecutor dataExecutor = ExecutorUtils.dataExecutor(context);
				ApiUpdateTime updateTime = new ApiUpdateTime();
				updateTime.setLastTime(new Date(GartetorUtils.dateConvertToDateLong(context, testLevel.getUpdateTime())));
				updateTime.setCreateOrUpdate(0);
				updateTime.setApiId("ExamLevel");
				dataExecutor.setExecutionHandler(new LocalApiUpdateTimeWork(updateTime));
				dataExecutor.execute();
			}
			
			if(testLevel.getDataList() != null) {
				LocalDataExecutor dataExecutor = ExecutorUtils.dataExecutor(context);
				LocalTestLevelWork insertTasks = new LocalTestLevelWork();
				insertTasks.setAccess(LocalSystemDataSetWork.ACCESS_SAVE);
				insertTasks.setDataSource(testLevel);
				// The unchecked cast depends on the save handler's execute returning a TestLevel
				// list; a null data list skips the save and the method returns null.
				return (List<TestLevel>) dataExecutor.setExecutionHandler(insertTasks).execute();				
			}			
		}
		return null;
	}

	@Override
	public void handleError(Context context, MusicPlayAlongAPIException e) {
	}

}
