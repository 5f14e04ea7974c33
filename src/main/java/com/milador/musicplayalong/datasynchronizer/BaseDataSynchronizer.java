/*
 * Base for synchronizers whose task state lives in a DataSyncTaskTable row keyed by their task id.
 * doSyncData gates the work and records the outcome in that row. Running the work marks the row
 * running, deferring it marks the row notified, and subclasses mark it wait through updateToWait
 * after finishing syncDataWithNetwork.
 */
package com.milador.musicplayalong.datasynchronizer;

import android.content.Context;

import com.milador.lib.app.datasync.MiladorDataSyncHelper;
import com.milador.lib.app.datasync.MiladorDataSynchronizer;
import com.milador.lib.model.database.DataSyncTaskTable;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.Date;

public abstract class BaseDataSynchronizer implements MiladorDataSynchronizer {

    private int id;


    protected BaseDataSynchronizer(int taskId) {
        this.id = taskId;
    }


    public int getTaskId() {
        return id;
    }


    /**
     * The network sync runs only when the network is up and the app is resumed. A missing
     * MiladorDataSyncHelper counts as not resumed.
     */
    @Override
    public int doSyncData(Context context) {

        // Either failing branch returns ID_SYNC_FAILURE after marking the row notified, so the
        // task is retried on a later pass.
        if (AppUtils.isNetworkAvailable(context)) {
            MiladorDataSyncHelper helper = MiladorDataSyncHelper.getInstance();
            if (helper != null ? helper.isApplicationResumed() : false) {
                updateToRunning(context);
                return syncDataWithNetwork(context);
            } else {
                updateToNotified(context);
                return ID_SYNC_FAILURE; // notify later
            }
        } else {
            updateToNotified(context);
            return ID_SYNC_FAILURE; // notify later
        }
    }

    // Performs the actual synchronization once the network is available
    protected abstract int syncDataWithNetwork(Context context);

    /**
     * Records the current time as the modify time, unlike updateToNotified, which passes 0 and so
     * leaves the stored time untouched.
     */
    protected void updateToWait(Context context) {
        updateDataSyncTaskTable(context, DataSyncTaskTable.VALUE_WAIT, System.currentTimeMillis());
    }

    protected void updateToNotified(Context context) {
        updateDataSyncTaskTable(context, DataSyncTaskTable.VALUE_NOTIFIED, 0);
    }

    private void updateToRunning(Context context) {
        updateDataSyncTaskTable(context, DataSyncTaskTable.VALUE_RUNNING, System.currentTimeMillis());
    }

    /**
     * The notified argument is the status value written to the row. Nothing happens if the helper,
     * the DAO or the row for this id is missing, so no new row is ever created here. A
     * modifyDateTime of 0 or less keeps the existing date.
     */
    private void updateDataSyncTaskTable(Context context, int notified, long modifyDateTime) {
        GartetorDBHelper helper = GartetorDBHelper.getDatabaseHelper(context);

        if (helper != null) {
            RuntimeExceptionDao<DataSyncTaskTable, Integer> d = helper.getRuntimeExceptionDao(DataSyncTaskTable.class);
            if (d != null) {
                DataSyncTaskTable t = d.queryForId(id);
                if (t != null) {
                    if (modifyDateTime > 0)
                        t.setModifyDateTime(new Date(modifyDateTime));
                    t.setNotified(notified);
                    d.createOrUpdate(t);
                }
            }
        }
    }
}
