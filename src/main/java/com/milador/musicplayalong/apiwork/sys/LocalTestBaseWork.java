/*
 * Base class for a local database work unit: callers choose a mode with setAccess and may attach a
 * packed data source, and when the unit runs, onExecuted hands the GartetorDBHelper to the
 * subclass's onGet or onSave.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.SystemSet;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

public abstract class LocalTestBaseWork<S> implements DatabaseExecutionHandler<S>
{
	public static final int ACCESS_GET = 0x00;
	public static final int ACCESS_SAVE = 0x01;

	/**
	 * Starts as ACCESS_GET, so a unit that never calls setAccess reads rather than saves.
	 */
	private int access = ACCESS_GET;
	private SystemSet.PackedData dataSource;

	protected LocalTestBaseWork()
	{

	}

	/**
	 * Any int is accepted here; a value other than the two constants makes onExecuted return null
	 * without calling either hook.
	 */
	public void setAccess(int access)
	{
		this.access = access;
	}

	protected int getAccessMode()
	{
		return this.access;
	}

	public <D> void setDataSource(SystemSet.PackedData<D> src)
	{
		this.dataSource = src;
	}

	/**
	 * Returns whatever setDataSource stored, or null if it was never called; D is not checked
	 * against the stored data.
	 */
	protected <D> SystemSet.PackedData<D> getDataSource()
	{
		return this.dataSource;
	}


	@Override
	public void preExecute(Context context, LocalDataExecutor executor) throws Exception
	{

	}

	protected abstract S onGet(Context context, GartetorDBHelper databaseHelper) throws Exception;
	protected abstract S onSave(Context context, GartetorDBHelper databaseHelper) throws Exception;

	// Dispatches to onGet or onSave by the access mode; unknown modes yield null.
	@Override
	public S onExecuted(Context context, OrmLiteSqliteOpenHelper databaseHelper) throws Exception
	{
		S result = null;

		switch(getAccessMode())
		{
			case ACCESS_GET:
				// Assumes the executor passes a GartetorDBHelper; any other helper fails here with a
				// ClassCastException.
				result = onGet(context, (GartetorDBHelper)databaseHelper);
				break;

			case ACCESS_SAVE:
				result = onSave(context, (GartetorDBHelper)databaseHelper);
				break;
		}

		return result;
	}
}
