/*
 * Base for local system-data handlers that either read a stored data set or save one taken from a
 * SystemSet.PackedData source. Before execution the caller sets the mode with setAccess, and for
 * saving also calls setDataSource. onExecuted then dispatches to onGet or onSave with the helper
 * cast to GartetorDBHelper.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.SystemSet;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

public abstract class LocalSystemDataSetWork<S> implements DatabaseExecutionHandler<S> {
    public static final int ACCESS_GET = 0;
    public static final int ACCESS_SAVE = 1;
    /**
     * Current mode; it starts as ACCESS_GET, so a handler that is never configured reads.
     */
    private int access;
    private SystemSet.PackedData dataSource;

    protected LocalSystemDataSetWork(){
        access = ACCESS_GET;
    }

    public void setAccess(int accessMode){
        this.access = accessMode;
    }

    protected int getAccessMode(){
        return this.access;
    }

    public <D> void setDataSource(SystemSet.PackedData<D> src){
        this.dataSource = src;
    }

    /**
     * Unchecked generic getter: the D chosen by the caller is not checked against what
     * setDataSource received.
     */
    protected <D> SystemSet.PackedData<D> getDataSource(){
        return this.dataSource;
    }

    @Override
    public void preExecute(Context appContext, LocalDataExecutor dbExecutor) throws Exception {

    }

    @Override
    public S onExecuted(Context appContext, OrmLiteSqliteOpenHelper ormHelper) throws Exception {
        switch(getAccessMode()) {
            case ACCESS_GET :
                return onGet(appContext, (GartetorDBHelper) ormHelper);
            case ACCESS_SAVE :
                return onSave(appContext, (GartetorDBHelper) ormHelper);
            // Any mode other than the two constants yields null without calling either hook.
            default :
                return null;
        }
    }

    protected abstract S onGet(Context appContext, GartetorDBHelper dbHelper) throws Exception;

    protected abstract S onSave(Context appContext, GartetorDBHelper dbHelper) throws Exception;

}
