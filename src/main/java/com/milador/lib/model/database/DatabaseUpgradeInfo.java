/*
 * A plain holder of three ints, each 0 until set. Nothing here checks that newVersion exceeds
 * oldVersion or that the count matches their difference.
 */
package com.milador.lib.model.database;

/**
 * The versions an upgrade goes between and the number of steps it takes.
 */
public class DatabaseUpgradeInfo {

	private int oldVersion;
	private int newVersion;
	private int upgradeVerCount;

	public int getOldVersion() {
		return oldVersion;
	}

	public void setOldVersion(int oldVersion) {
		this.oldVersion = oldVersion;
	}

	public int getNewVersion() {
		return newVersion;
	}

	public void setNewVersion(int newVersion) {
		this.newVersion = newVersion;
	}

	public int getUpgradeVerCount() {
		return upgradeVerCount;
	}

	public void setUpgradeVerCount(int upgradeVerCount) {
		this.upgradeVerCount = upgradeVerCount;
	}
}
