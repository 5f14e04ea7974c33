/*
 * Applies an ApiUpdateTime record either by storing it, or by comparing it with the stored record
 * for the same API id and, when it is newer, running that API's executor. onExecuted picks the
 * path from updateTime.createOrUpdate(): 0 stores the record, 1 runs the comparison, and a null
 * record or any other value returns false. The three-argument constructor supplies the handler and
 * API resource id the comparison path needs; with the one-argument constructor the comparison
 * still stores newer times but calls no API.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ApiUpdateTime;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;

public class LocalApiUpdateTimeWork implements DatabaseExecutionHandler<Boolean>{

    private ApiUpdateTime updateTime;
    private ModelExecutionHandler updatingExecution;
    /**
     * API resource id handed to ExecutorUtils.apiExecutor; it stays 0 unless the three-argument
     * constructor is used.
     */
    private int executionApi;

    public LocalApiUpdateTimeWork(ApiUpdateTime uTime){
        this.updateTime = uTime;
    }

    public LocalApiUpdateTimeWork(ApiUpdateTime uTime, ModelExecutionHandler uExecution, int apiId){
        this(uTime);
        this.updatingExecution = uExecution;
        this.executionApi = apiId;
    }

    @Override
    public void handleError(Context appContext, MusicPlayAlongAPIException apiException) {

    }

    @Override
    public void preExecute(Context appContext, LocalDataExecutor dbExecutor) throws Exception {

    }

    @Override
    public Boolean onExecuted(Context appContext, OrmLiteSqliteOpenHelper ormHelper) throws Exception {
        switch(updateTime == null ? -1 : updateTime.createOrUpdate()){
            case 0:
                return insertOrUpdate((GartetorDBHelper)ormHelper, updateTime);
            case 1:
                return updateApiIfNeed(appContext, (GartetorDBHelper)ormHelper, updateTime, executionApi, updatingExecution);
            default:
                return false;
        }
    }

    /**
     * Upserts by API id: update when a row with that id exists, create otherwise; returns true
     * when the DAO reports at least one affected row.
     */
    private boolean insertOrUpdate(GartetorDBHelper dbHelper, ApiUpdateTime uTime){
        if(dbHelper == null || uTime == null){
            return false;
        }
        int queryResult = 0;
        RuntimeExceptionDao<ApiUpdateTime, String> apiUpdateTimeDao = dbHelper.getRuntimeExceptionDao(ApiUpdateTime.class);
        boolean exists = apiUpdateTimeDao.idExists(uTime.getApiId());
        if(exists){
            queryResult += apiUpdateTimeDao.update(uTime);
        }else{
            queryResult += apiUpdateTimeDao.create(uTime);
        }
        return queryResult > 0 ? true : false;
    }

    private boolean updateApiIfNeed(Context appContext, GartetorDBHelper dbHelper, ApiUpdateTime lastUpdateTime, int executionApiId, ModelExecutionHandler executionHandler) throws Exception{
        RuntimeExceptionDao<ApiUpdateTime, String> apiUpdateTimeDao = dbHelper.getRuntimeExceptionDao(ApiUpdateTime.class);
        ApiUpdateTime localUpdateTime = apiUpdateTimeDao.queryForId(lastUpdateTime.getApiId());
        boolean needExecuteApi = false;
        // No stored time counts as outdated, so the record is saved and the API is run.
        if(localUpdateTime == null){
            needExecuteApi = true;
            insertOrUpdate(dbHelper, lastUpdateTime);
        }else{
            if(localUpdateTime != null && lastUpdateTime != null && lastUpdateTime.getLastTime() != null){
                // Only a later incoming time, where compareTo gives a positive value, marks the
                // API for execution; an equal or earlier time, or a missing incoming time, leaves
                // the stored row untouched. The new time is saved before the API call, so an
                // exception from execute() propagates with the stored time already advanced.
                if (lastUpdateTime.getLastTime().compareTo(localUpdateTime.getLastTime()) > 0) {
                    needExecuteApi = true;
                    insertOrUpdate(dbHelper, lastUpdateTime);
                }
            }
        }
        // Returns true only when the API actually ran and produced a non-null result; otherwise
        // false, or the executor's exception propagates.
        if(needExecuteApi && executionHandler != null){
            MiladorAPIExecutor apiExecutor = ExecutorUtils.apiExecutor(appContext, executionApiId);
            apiExecutor.setExecutionHandler(executionHandler);
            Object d = apiExecutor.execute();
            if(d != null){
                return true;
            }else{
                return false;
            }
        }
        return false;
    }
}
