/*
 * Writes a list of error codes into the error table of DataSyncDatabaseHelper2 and returns the
 * same list. Each entry is tagged with the current country code as its language. The ormHelper
 * passed in is not used; the table comes from the helper obtained through the context.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.MiladorErrorTable;
import com.milador.lib.model.database.DataSyncDatabaseHelper2;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.lib.model.entity.ErrorCode;
import com.milador.lib.utility.AppUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.List;

public class LocalErrorCodeSetSaveWork implements DatabaseExecutionHandler<List<ErrorCode>> {

    private List<ErrorCode> src;

    public LocalErrorCodeSetSaveWork(List<ErrorCode> source){
        this.src = source;
    }

    @Override
    public void handleError(Context appContext, MusicPlayAlongAPIException apiException) {

    }

    @Override
    public void preExecute(Context appContext, LocalDataExecutor dbExecutor) throws Exception {

    }

    @Override
    public List<ErrorCode> onExecuted(Context appContext, OrmLiteSqliteOpenHelper ormHelper) throws Exception {
        // Null input writes nothing and returns null; an empty list writes nothing and returns the
        // empty list.
        if(src == null){
            return null;
        }
        DataSyncDatabaseHelper2 dataBaseHelper = DataSyncDatabaseHelper2.getDatabaseHelper(appContext);
        RuntimeExceptionDao<MiladorErrorTable, Integer> miladorErrorDao = dataBaseHelper.getMiladorErrorDao();
        String countryCode = AppUtils.getCountryCode();
        // Each code becomes a MiladorErrorTable row holding the code, its description as the
        // display message and the country code read once before the loop, written with
        // createOrUpdate.
        for(ErrorCode code : src){
            MiladorErrorTable cError = new MiladorErrorTable();
            cError.setErrorCode(code.getCode());
            cError.setDisplayMessage(code.getDescription());
            cError.setLanguage(countryCode);
            miladorErrorDao.createOrUpdate(cError);
        }
        return src;
    }

}
