/*
 * Reference-counted singleton ORMLite helper for a database named after the app package, at
 * version 2, holding the data sync task, error and download file tables. Each getDatabaseHelper
 * call must be matched by one close. The shared instance is really closed and dropped only when
 * the last holder closes, so the next call builds a new one. Upgrades map each target version to a
 * DatabaseUpgradeCommand and hand the map to MiladorDatabaseUpgradingExecutor.
 */
package com.milador.lib.model.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.milador.lib.model.entity.DownloadFile;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class DataSyncDatabaseHelper2 extends OrmLiteSqliteOpenHelper {

	private final static int VERSION = 2;
	private static DataSyncDatabaseHelper2 INSTANCE;
	/**
	 * Number of getDatabaseHelper calls not yet matched by close.
	 */
	private static final AtomicInteger USAGE_COUNT = new AtomicInteger(0);

	/**
	 * Shares the class lock with close, so creation and teardown can't interleave; the context is
	 * only used when an instance is built.
	 */
	public static final synchronized DataSyncDatabaseHelper2 getDatabaseHelper(Context context) {
		if (null == INSTANCE) {
			INSTANCE = new DataSyncDatabaseHelper2(context);
		}

		USAGE_COUNT.incrementAndGet();
		return INSTANCE;
	}

	@Override
	public void close() {
		synchronized (DataSyncDatabaseHelper2.class) {
			// Closes the underlying helper only when the count reaches zero; clearing INSTANCE
			// makes the next getDatabaseHelper open a fresh helper.
			if (USAGE_COUNT.decrementAndGet() == 0) {
				super.close();
				INSTANCE = null;
			}
		}
	}

	private DataSyncDatabaseHelper2(Context context) {
		this(context, context.getPackageName() + "_clacolibdb", null, DataSyncDatabaseHelper2.VERSION);
	}

	private DataSyncDatabaseHelper2(Context context, String databaseName, SQLiteDatabase.CursorFactory factory,
			int databaseVersion) {
		super(context, databaseName, factory, databaseVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			// All three tables share one try, so if one creation fails the error is logged and the
			// tables after it are not created.
			TableUtils.createTable(connectionSource, DataSyncTaskTable.class);
			TableUtils.createTable(connectionSource, MiladorErrorTable.class);
			TableUtils.createTable(connectionSource, DownloadFile.class);
		} catch (SQLException e) {
			Log.e(DataSyncDatabaseHelper2.class.getSimpleName(), "" + e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion,
			int newVersion) {
		DatabaseUpgradeInfo dbUpgradeInfo = new DatabaseUpgradeInfo();
		dbUpgradeInfo.setOldVersion(oldVersion);
		dbUpgradeInfo.setNewVersion(newVersion);
		// Going from version 1 to 2 the count is 1, so the executor visits only version 2.
		dbUpgradeInfo.setUpgradeVerCount(newVersion - oldVersion);

		Map<Integer, DatabaseUpgradeCommand> commands = getUpgradeCommands(dbUpgradeInfo);

		if (null != commands) {
			MiladorDatabaseUpgradingExecutor.obtain().executeUpgrading(db, connectionSource, commands,
					dbUpgradeInfo.getOldVersion(), dbUpgradeInfo.getUpgradeVerCount());
		}
	}

	private Map<Integer, DatabaseUpgradeCommand> getUpgradeCommands(DatabaseUpgradeInfo dbUpgradeInfo) {

		// Returns null when there is nothing to upgrade: the info is missing, the new version is
		// not above the old one, or the count is not positive.
		if ((null == dbUpgradeInfo)
				|| (dbUpgradeInfo.getNewVersion() <= dbUpgradeInfo.getOldVersion())
				|| (dbUpgradeInfo.getUpgradeVerCount() <= 0)) {
			return null;
		}

		// Keys are the version an upgrade step reaches, and the executor looks up each version
		// from old + 1 to new.
		Map<Integer, DatabaseUpgradeCommand> versionUpgradeCommands = new Hashtable<Integer, DatabaseUpgradeCommand>();
		DatabaseUpgradeCommand commands = null;

		// database version 2 adds the download file table
		commands = new DatabaseUpgradeCommand();
		commands.addTable(DownloadFile.class);
		versionUpgradeCommands.put(new Integer(2), commands);

		return versionUpgradeCommands;
	}

	public RuntimeExceptionDao<MiladorErrorTable, Integer> getMiladorErrorDao() {
		return getRuntimeExceptionDao(MiladorErrorTable.class);
	}

	public RuntimeExceptionDao<DataSyncTaskTable, Integer> getMiladorDataSyncDao() {
		return getRuntimeExceptionDao(DataSyncTaskTable.class);
	}

	public RuntimeExceptionDao<DownloadFile, String> getDownloadFileDao() {
		return getRuntimeExceptionDao(DownloadFile.class);
	}

}
