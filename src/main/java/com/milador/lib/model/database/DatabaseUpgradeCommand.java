/*
 * Holds the raw SQL statements and ORMLite entity classes for one version step of an upgrade,
 * ignoring null or empty SQL and null classes; the getters return the live lists, so callers can
 * change them.
 */
package com.milador.lib.model.database;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class DatabaseUpgradeCommand {

	private List<String> upgradeSQLs = new ArrayList<String>();
	private List<Class<?>> creatingTables = new ArrayList<Class<?>>();

	public void addSQL(String sql) {
		if (!TextUtils.isEmpty(sql)) {
			upgradeSQLs.add(sql);
		}
	}

	public void addTable(Class<?> clz) {
		if (null != clz) {
			creatingTables.add(clz);
		}
	}

	public List<Class<?>> getCreatingTables() {
		return creatingTables;
	}

	public List<String> getUpgradeSQLs() {
		return upgradeSQLs;
	}

}
