/*
 * Local database work that clears notifications and resyncs the unread count: onExecuted deletes
 * every notification except the app-update and product-update rows. It then counts the remaining
 * rows whose msg_received is 0, stores that number as the unread count, and returns the number of
 * deleted rows.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorNotification;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

public class DeleteGartetorNotificationWork implements
        DatabaseExecutionHandler<Integer> {
    @Override
    public void preExecute(Context context, LocalDataExecutor executor) throws Exception {
    }

    @Override
    public Integer onExecuted(Context context, OrmLiteSqliteOpenHelper helper) throws Exception {
        // The helper passed in must be a GartetorDBHelper.
        GartetorDBHelper gartetorDBHelper = (GartetorDBHelper) helper;
        SharedPrefManager sharedPrefManager = SharedPrefManager.shared();
        RuntimeExceptionDao<GartetorNotification, String> notificationDao = gartetorDBHelper.getNotificationDao();
        DeleteBuilder<GartetorNotification, String> deleteBuilder = notificationDao.deleteBuilder();
        try{
            deleteBuilder.where().notIn("msg_id", "app-update", "product-update");
            Integer result = deleteBuilder.delete();

            /* 更新未讀數 */
            QueryBuilder<GartetorNotification, String> queryBuilder = notificationDao.queryBuilder();
            queryBuilder.where().eq("msg_received","0");
            queryBuilder.setCountOf(true);
            // setCountOf makes the prepared query a row count for countOf. Only rows with the two
            // kept message ids can remain, so an unread app-update row plus a read product-update
            // row gives a count of 1.
            int newCount = (int)notificationDao.countOf(queryBuilder.prepare());
            sharedPrefManager.setUnreadMessageCount(newCount);


            return result;
        }catch(SQLException e){
            // On SQLException the method returns 0, and the unread count stays as it was when the
            // failure comes before setUnreadMessageCount.
            e.printStackTrace();
        }
        return new Integer(0);
    }

    @Override
    public void handleError(Context context, MusicPlayAlongAPIException exception) {

    }
}
