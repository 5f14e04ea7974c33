/*
 * Moves error-code rows out of the GartetorDBHelper table into the DataSyncDatabaseHelper2 store,
 * and falls back to the error-code API when the old table is absent, unreadable or empty.
 * doSyncData checks sqlite_master for the table, reads its rows in error_code order, and passes
 * them to BulkTaskDataCreator inside one batch on the new DAO. Only after that does it delete the
 * old rows. Once registered as a finishing listener, TaskFinishingHandler switches this task off
 * after a success, so a completed move is not run again.
 */
package com.milador.musicplayalong.datasynchronizer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.milador.lib.app.datasync.MiladorDataSyncHelper;
import com.milador.lib.app.datasync.MiladorDataSyncTask;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.database.MiladorErrorTable;
import com.milador.lib.model.database.DataSyncDatabaseHelper2;
import com.milador.lib.model.entity.DataSyncResult;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.apiwork.sys.ErrorCodeSetWork;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.PackedErrorCode;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Copies error codes left in the old GartetorDBHelper table into DataSyncDatabaseHelper2 and then
 * clears the old table. If there is nothing to copy, it fetches the codes from the API instead.
 * Returns the task id on success and -2 otherwise.
 */
public class ErrorDataCheckSynchronizer extends SimpleRemoteDataSynchronizer
{
	/**
	 * Fixes the task id at 15. TaskFinishingHandler tests for the same literal, so both must
	 * change together.
	 */
	public ErrorDataCheckSynchronizer()
	{
		this(15);
	}

	private ErrorDataCheckSynchronizer(int taskId)
	{
		super(taskId);
	}

	public static final class TaskFinishingHandler implements MiladorDataSyncTask.MiladorDataSyncTaskFinishingListener
	{
		@Override
		public void onDataSyncFinishing(Context context, MiladorDataSyncHelper dataSyncHelper,
				DataSyncResult dataSyncResult)
		{
			if(dataSyncResult.isSuccess())
			{
				// Only results from task 15 disable the task; other tasks reporting through this
				// listener stay enabled.
				if(dataSyncResult.getTaskId() == 15)
					dataSyncHelper.setTaskEnabled(context, dataSyncResult.getTaskId(), false);
			}
		}
	}

	/**
	 * Runs inside callBatchTasks, so every createOrUpdate shares one batch. It returns the rows
	 * that were created or updated, although doSyncData ignores that list.
	 */
	private class BulkTaskDataCreator implements Callable<List<MiladorErrorTable>>
	{
		private List<MiladorErrorTable> errorData;
		private RuntimeExceptionDao<MiladorErrorTable, Integer> dao;

		BulkTaskDataCreator(List<MiladorErrorTable> errorData, RuntimeExceptionDao<MiladorErrorTable, Integer> dao)
		{
			this.errorData = errorData;
			this.dao = dao;
		}

		@Override
		public List<MiladorErrorTable> call() throws Exception
		{
			List<MiladorErrorTable> saveList = new ArrayList<>();
			List<MiladorErrorTable> input = errorData;

			if(input != null && !input.isEmpty())
			{
				for(MiladorErrorTable ect : input)
				{
					// createOrUpdate matches on the id, so a row already in the new store is
					// updated rather than added a second time.
					Dao.CreateOrUpdateStatus cous = dao.createOrUpdate(ect);

					if(cous.isCreated() || cous.isUpdated())
						saveList.add(ect);
				}
			}

			return saveList;
		}
	}

	@Override
	public int doSyncData(Context context)
	{
		GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
		SQLiteDatabase startSqLiteDatabase = dbHelper.getReadableDatabase();

		if(startSqLiteDatabase != null)
		{
			boolean isV2DataExists;

			Cursor mCursor = startSqLiteDatabase
					.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'clacoerrortable'", null);

			// A matching row in sqlite_master means the old table exists; without this check the
			// DAO query below would run against a missing table.
			isV2DataExists = mCursor != null && mCursor.getCount() > 0 ? true : false;

			if(mCursor != null)
				mCursor.close();

			if(isV2DataExists)
			{
				RuntimeExceptionDao<MiladorErrorTable, Integer> cretDao = dbHelper.getErrorDao();
				QueryBuilder<MiladorErrorTable, Integer> qb = cretDao.queryBuilder();
				qb.orderBy("error_code", true);

				List<MiladorErrorTable> clcoErrTbs = null;

				try
				{
					// A failed query leaves the list null, which sends control to the API fallback
					// instead of the copy.
					clcoErrTbs = qb.query();
				}
				catch(SQLException e)
				{
					e.printStackTrace();
				}

				if(clcoErrTbs != null && !clcoErrTbs.isEmpty())
				{
					DataSyncDatabaseHelper2 dsDbHelper = DataSyncDatabaseHelper2.getDatabaseHelper(context);

					RuntimeExceptionDao<MiladorErrorTable, Integer> miladorErrorDao = dsDbHelper.getMiladorErrorDao();
					miladorErrorDao.callBatchTasks(new BulkTaskDataCreator(clcoErrTbs, miladorErrorDao));

					// 刪除前一版所有資料
					DeleteBuilder<MiladorErrorTable, Integer> delBuilder = cretDao.deleteBuilder();

					try
					{
						// This runs only after the batch copy has returned, so rows leave the old
						// table once they have been written to the new one. A failed delete is
						// printed, and the run still returns the task id.
						delBuilder.delete();
					}
					catch(SQLException e)
					{
						e.printStackTrace();
					}

					return getTaskId();
				}
				else
				{
					// The table exists but gave no rows, so the codes are fetched from the API
					// instead.
					if(syncErrorData(context))
						return getTaskId();
				}
			}
			else
			{
				if(syncErrorData(context))
					return getTaskId();
			}
		}

		return ID_SYNC_FAILURE;
	}

	/**
	 * Succeeds when ErrorCodeSetWork produces a non-null PackedErrorCode; any exception is printed
	 * and counted as failure.
	 */
	private boolean syncErrorData(Context context)
	{
		MiladorAPIExecutor executor = ExecutorUtils.apiExecutor(context.getApplicationContext(),
				R.string.api_sys_error_codes);
		executor.setExecutionHandler(new ErrorCodeSetWork());

		try
		{
			PackedErrorCode pec = (PackedErrorCode) executor.execute();

			if(pec != null)
				return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}
}
