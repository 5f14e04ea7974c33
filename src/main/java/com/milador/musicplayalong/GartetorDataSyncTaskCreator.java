/*
 * Registers the app's background data-sync tasks with the base creator by building one
 * DataSyncTaskTable per task and handing each to putTask in a fixed order. Each table takes two
 * integer identifiers, a period constant, a mode constant (VALUE_WAIT or VALUE_NOTIFIED) and 0L,
 * and most also take a trailing false. Tasks with a weekly, daily or 30-minute period switch to
 * VALUE_EVERYTIME when AppUtils reports a debuggable build, so debug builds sync on every run.
 */
package com.milador.musicplayalong;

import android.content.Context;

import com.milador.lib.app.datasync.DataSyncTaskCreator;
import com.milador.lib.model.database.DataSyncTaskTable;
import com.milador.lib.utility.AppUtils;

public class GartetorDataSyncTaskCreator extends DataSyncTaskCreator {
	/**
	 * The no-argument constructor is private, so other code can only create instances through the
	 * Context constructor.
	 */
	private GartetorDataSyncTaskCreator() {

	}

	/**
	 * The context is not stored; the constructor only delegates to the private no-argument
	 * constructor.
	 */
	GartetorDataSyncTaskCreator(Context context) {
		this();
	}

	/**
	 * Builds and registers every task on each call; the base class decides how putTask stores
	 * repeated registrations.
	 */
	@Override
	public void onPrepareTasks(Context context) {
		// Sync periods are given in minutes; debuggable builds use 0 instead.

		if (AppUtils.isDebuggable(context)) {
			
		}
		
		// codes
		DataSyncTaskTable table = new DataSyncTaskTable(0, 1, 
														DataSyncTaskTable.VALUE_EVERYTIME,
														DataSyncTaskTable.VALUE_WAIT, 0L);
		putTask(table);

		if (AppUtils.isDebuggable(context)) {
			
		}
		
		// user info
		table = new DataSyncTaskTable(1, 3,
										DataSyncTaskTable.VALUE_EVERYTIME,
										DataSyncTaskTable.VALUE_WAIT, 0L, false);
		putTask(table);

		if (AppUtils.isDebuggable(context)) {
			
		}
		
		// user products
		table = new DataSyncTaskTable(2, 4,
										DataSyncTaskTable.VALUE_EVERYTIME,
										DataSyncTaskTable.VALUE_NOTIFIED, 0L, false);
		putTask(table);
		
		if (AppUtils.isDebuggable(context)) {
			
		}
		
		// favored products
		table = new DataSyncTaskTable(7, 7,
										DataSyncTaskTable.VALUE_EVERYTIME,
										DataSyncTaskTable.VALUE_NOTIFIED, 0L, false);
		putTask(table);
		
		if (AppUtils.isDebuggable(context)) {
			
		}
		
		// receiving products
		table = new DataSyncTaskTable(6, 6,
										DataSyncTaskTable.VALUE_EVERYTIME,
										DataSyncTaskTable.VALUE_NOTIFIED, 0L, false);
		putTask(table);

		{
			// search suggestions, weekly
			int period = DataSyncTaskTable.VALUE_WEEK;
			if (AppUtils.isDebuggable(context)) {
				
				period = DataSyncTaskTable.VALUE_EVERYTIME;
			}
			table = new DataSyncTaskTable(8, 8,
											period,
											DataSyncTaskTable.VALUE_NOTIFIED, 0L);
			putTask(table);
		}

		{
			// notification count
			int period = DataSyncTaskTable.VALUE_30_MINS;
			if (AppUtils.isDebuggable(context)) {
				period = DataSyncTaskTable.VALUE_EVERYTIME;
			}
			table = new DataSyncTaskTable(9, 11,
											period,
											DataSyncTaskTable.VALUE_NOTIFIED, 0L, false);
			putTask(table);
		}

		if (AppUtils.isDebuggable(context)) {
			
		}
		
		// playlist
		table = new DataSyncTaskTable(10, 5,
										DataSyncTaskTable.VALUE_EVERYTIME,
										DataSyncTaskTable.VALUE_NOTIFIED, 0L, false);
		putTask(table);
		
		if (AppUtils.isDebuggable(context)) {
			
		}
		
		// mission log
		table = new DataSyncTaskTable(11, 9,
										DataSyncTaskTable.VALUE_EVERYTIME,
										DataSyncTaskTable.VALUE_NOTIFIED, 0L, false);
		putTask(table);
		
		{
			// products needing update, daily
			int period = DataSyncTaskTable.VALUE_DAY;
			if (AppUtils.isDebuggable(context)) {
				
				period = DataSyncTaskTable.VALUE_EVERYTIME;
			}
			table = new DataSyncTaskTable(12, 14,
											period,
											DataSyncTaskTable.VALUE_NOTIFIED, 0L, false);
			putTask(table);
		}

		if (AppUtils.isDebuggable(context)) {
			
		}
		
		// app init
		table = new DataSyncTaskTable(13,
										0,
										DataSyncTaskTable.VALUE_EVERYTIME,
										DataSyncTaskTable.VALUE_NOTIFIED,
										0L, false);
		putTask(table);

		{
			// trace
			int period = DataSyncTaskTable.VALUE_30_MINS;
			if (AppUtils.isDebuggable(context)) {
				
				period = DataSyncTaskTable.VALUE_EVERYTIME;
			}
			// This task and the location task below share the block, but only this one uses the
			// computed period; location always uses VALUE_EVERYTIME.
			table = new DataSyncTaskTable(3, 10,
											period,
											DataSyncTaskTable.VALUE_WAIT, 0L);
			putTask(table);

			// location
			table = new DataSyncTaskTable(14, 12,
											DataSyncTaskTable.VALUE_EVERYTIME,
											DataSyncTaskTable.VALUE_WAIT, 0L);
			putTask(table);
		}
	}
}
