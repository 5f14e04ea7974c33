/*
 * ORMLite entity for the data_sync_task table, one row per task keyed by its task id. Each row
 * holds a serial number, an update interval, a notification state, the last modification time and
 * an enabled flag. The column name constants let queries refer to these columns by name.
 */
package com.milador.lib.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = DataSyncTaskTable.TABLE_NAME)
public class DataSyncTaskTable {
	public final static String TABLE_NAME = "data_sync_task";
	public final static String FIELD_TASK_ID = "task_id";
	public final static String FIELD_SERIAL_NUMBER = "serial_number";
	public final static String FIELD_UPDATE_TIME = "update_time";
	public final static String FIELD_NOTIFIED = "notified";
	public final static String FIELD_MODIFY_DATETIME = "modify_date_time";
	public final static String FIELD_ENABLED = "enabled";

	public final static int VALUE_EVERYTIME = 0;
	public final static int VALUE_3_MINS = 3;
	public final static int VALUE_30_MINS = 30;
	/**
	 * Derived intervals: short is 4 × 30 = 120, medium is 4 × 120 = 480 and long is 6 × 120 = 720.
	 * Day is 2 × 720 = 1440 and week is 7 × 1440 = 10080, so a day here is 24 × 60 units.
	 */
	public final static int VALUE_SHORT_TIME = 4 * VALUE_30_MINS;
	public final static int VALUE_MEDIUM_TIME = 4 * VALUE_SHORT_TIME;
	public final static int VALUE_LONG_TIME = 6 * VALUE_SHORT_TIME;
	public final static int VALUE_DAY = 2 * VALUE_LONG_TIME;
	public final static int VALUE_WEEK = 7 * VALUE_DAY;

	/**
	 * Values for the notified column; isNotified is true only for VALUE_NOTIFIED, so a running
	 * task reports false.
	 */
	public final static int VALUE_WAIT = 0;
	public final static int VALUE_NOTIFIED = 1;
	public final static int VALUE_RUNNING = 2;
	
	public final static int VALUE_FORCE_TASK_BASE = 1000;

	/**
	 * Task id is the primary key, so each task id maps to at most one row.
	 */
	@DatabaseField(id = true, columnName = FIELD_TASK_ID)
	private int taskId;
	@DatabaseField(columnName = FIELD_SERIAL_NUMBER)
	private int serialNumber;
	@DatabaseField(columnName = FIELD_UPDATE_TIME)
	private int updateTime;
	@DatabaseField(columnName = FIELD_NOTIFIED)
	private int notified;
	@DatabaseField(columnName = FIELD_MODIFY_DATETIME)
	private Date modifyDateTime;
	@DatabaseField(columnName = FIELD_ENABLED, defaultValue = "true")
	private boolean enabled;

	/**
	 * No-argument constructor that ORMLite uses to build objects from query rows.
	 */
	public DataSyncTaskTable() {
	}

	public DataSyncTaskTable(int taskId, int serialNumber, int updateTime, int notified,
			long updateDateTime) {
		this.taskId = taskId;
		this.serialNumber = serialNumber;
		this.updateTime = updateTime;
		this.notified = notified;
		// A time of zero or less leaves modifyDateTime null.
		if (updateDateTime > 0) {
			this.modifyDateTime = new Date(updateDateTime);
		}
		// This constructor always marks the task enabled, while the other one takes the flag as an
		// argument.
		this.enabled = true;
	}

	public DataSyncTaskTable(int taskId, int serialNumber, int updateTime, int notified,
			long updateDateTime, boolean enabled) {
		this.taskId = taskId;
		this.serialNumber = serialNumber;
		this.updateTime = updateTime;
		this.notified = notified;
		if (updateDateTime > 0) {
			this.modifyDateTime = new Date(updateDateTime);
		}
		this.enabled = enabled;
	}

	public void setNotified(int notified) {
		this.notified = notified;
	}

	public boolean isNotified() {
		return notified == VALUE_NOTIFIED;
	}

	public Date getModifyDateTime() {
		return modifyDateTime;
	}

	public void setModifyDateTime(Date modifyDateTime) {
		this.modifyDateTime = modifyDateTime;
	}

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public int getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(int serialNumber) {
		this.serialNumber = serialNumber;
	}

	public int getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(int updateTime) {
		this.updateTime = updateTime;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
