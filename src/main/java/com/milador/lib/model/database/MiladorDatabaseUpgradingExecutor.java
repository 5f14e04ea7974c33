/*
 * Applies DatabaseUpgradeCommand entries for consecutive versions inside one SQLite transaction;
 * obtain returns a new instance on each call.
 */
package com.milador.lib.model.database;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Map;

/**
 * 資料庫版本更新執行程序
 * 
 */
public class MiladorDatabaseUpgradingExecutor {

	private MiladorDatabaseUpgradingExecutor() {
	}

	public final static MiladorDatabaseUpgradingExecutor obtain() {
		return new MiladorDatabaseUpgradingExecutor();
	}

	public void executeUpgrading(SQLiteDatabase db,
			ConnectionSource connectionSource, Map<Integer, DatabaseUpgradeCommand> commands,
			int startVersion, int versionCount) {
		db.beginTransaction();

		boolean hasChange = false;

		// Visits versions startVersion + 1 through startVersion + versionCount; for example, start
		// 1 and count 2 visit 2 and 3. Versions without a command are skipped, and commands must
		// not be null.
		for (int i = startVersion + 1, length = startVersion + versionCount + 1; i < length; i++) {
			DatabaseUpgradeCommand command = commands.get(i);
			if (null != command) {

				for (String sql : command.getUpgradeSQLs()) {
					if (!TextUtils.isEmpty(sql)) {
						db.execSQL(sql);
						if (!hasChange) {
							hasChange = true;
						}
					}
				}
				for (Class<?> clz : command.getCreatingTables()) {
					try {
						TableUtils.createTable(connectionSource, clz);
						if (!hasChange) {
							hasChange = true;
						}
					} catch (SQLException e) {
						// A failed table creation is printed, and the loop goes on to the next
						// class.
						e.printStackTrace();
					}
				}
			}
		}

		// The transaction is marked successful only if some SQL ran or a table was created;
		// otherwise endTransaction rolls it back.
		if (hasChange) {
			db.setTransactionSuccessful();
		}

		db.endTransaction();
	}
}
