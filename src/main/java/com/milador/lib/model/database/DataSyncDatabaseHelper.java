/*
 * Abstract ORMLite open helper that creates the data sync task table and treats each database
 * version as a base part (version / 10000) plus an app part (the remainder). On upgrade it first
 * asks the subclass for upgrade info through buildUpgradeInformation. It then runs the base step
 * through onBaseUpgrade. It calls the subclass hook onAppDatabaseUpgrade only when the subclass
 * supplied that info. Subclasses also provide the data sync task DAO.
 */
package com.milador.lib.model.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

@SuppressWarnings("rawtypes")
public abstract class DataSyncDatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Multiplier between the base part and the app part of a version number, so 20003 encodes base
	 * 2 and app 3.
	 */
	public static final int BASE_VERSION = 10000;

	@SuppressWarnings("unused")
	private DataSyncDatabaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory,
			int databaseVersion) {
		super(context, databaseName, factory, databaseVersion);
	}

	public DataSyncDatabaseHelper(Context context, String databaseName, int databaseVersion) {
		super(context, databaseName, null, databaseVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, DataSyncTaskTable.class);
		} catch (SQLException e) {
			// A failed table creation is only logged, and onCreate returns normally.
			Log.e(DataSyncDatabaseHelper.class.getSimpleName(), "" + e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion,
			int newVersion) {

		boolean hasAppUpgrading = true;
		DatabaseUpgradeInfo dbUpgradeInfo = null;

		dbUpgradeInfo = buildUpgradeInformation(BASE_VERSION, oldVersion, newVersion);

		// Null info means there is no app-level upgrade, so the info is rebuilt from the base
		// parts alone; for example, 10002 to 20001 gives old 1, new 2 and a count of 1.
		if (null == dbUpgradeInfo) {
			hasAppUpgrading = false;

			dbUpgradeInfo = new DatabaseUpgradeInfo();
			dbUpgradeInfo.setOldVersion(parseToBaseVersion(oldVersion));

			dbUpgradeInfo.setNewVersion(parseToBaseVersion(newVersion));
			dbUpgradeInfo.setUpgradeVerCount(dbUpgradeInfo.getNewVersion() - dbUpgradeInfo.getOldVersion());
		}

		onBaseUpgrade(db, connectionSource, dbUpgradeInfo);
		if (hasAppUpgrading) {
			onAppDatabaseUpgrade(db, connectionSource, oldVersion, newVersion, dbUpgradeInfo);
		}
	}

	private void onBaseUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			DatabaseUpgradeInfo dbUpgradeInfo) {

		if ((dbUpgradeInfo.getOldVersion() > dbUpgradeInfo.getNewVersion())
				&& (dbUpgradeInfo.getUpgradeVerCount() > 0)) {
			MiladorDatabaseUpgradingExecutor.obtain().executeUpgrading(db, connectionSource, null, dbUpgradeInfo.getOldVersion(),
					dbUpgradeInfo.getUpgradeVerCount());
		}
	}

	/**
	 * Returning null skips onAppDatabaseUpgrade and limits the upgrade to the base parts of the
	 * two versions.
	 */
	protected abstract DatabaseUpgradeInfo buildUpgradeInformation(int baseVersion, int oldVersion, int newVersion);

	protected abstract void onAppDatabaseUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion,
			int newVersion, DatabaseUpgradeInfo dbUpgradeInfo);

	protected int parseToBaseVersion(int version) {
		return version / BASE_VERSION;
	}

	protected int parseToAppDatabaseVersion(int version) {
		return version - parseToBaseVersion(version) * BASE_VERSION;
	}

	public abstract RuntimeExceptionDao<DataSyncTaskTable, Integer> getDataSyncTaskDao();

}
