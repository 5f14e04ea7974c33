/*
 * In onCreate, mContext, the sync configuration and SharedPrefManager are set up before
 * super.onCreate. The image loader, models, file manager, tracker and analytics come after it, and
 * the startup service is started last. SyncTaskSetup links the app to the sync library: initTasks
 * turns each registered row into a MiladorDataSyncTask and remembers the row, and updateTasks
 * later compares a stored task against that remembered row.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.content.Intent;

import com.milador.lib.app.MiladorApplication;
import com.milador.lib.app.datasync.DataSyncConfig;
import com.milador.lib.app.datasync.DataSyncTaskSetupListener;
import com.milador.lib.app.datasync.DataSynchronizerFactory;
import com.milador.lib.app.datasync.MiladorDataSyncHelper;
import com.milador.lib.app.datasync.MiladorDataSyncTask;
import com.milador.lib.app.datasync.MiladorDataSynchronizer;
import com.milador.lib.model.database.DataSyncTaskTable;
import com.milador.musicplayalong.analytic.GartetorTracker;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.file.AsyncFileManager;
import com.milador.musicplayalong.datasynchronizer.GartetorDataSynchronizerFactory;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.milador.musicplayalong.service.AppStarupDataLoderService;

import java.util.HashMap;
import java.util.Map;

/**
 * The application: sets up the image loader, the models, the file manager, the preferences and
 * analytics, and hands the app's sync tasks to the data sync that MiladorApplication starts.
 */
public class GartetorApplication extends MiladorApplication {

    /** The application context, for code that has no context of its own. */
    public static Context mContext;

    private GartetorTracker gartetorTracker;
    private boolean showGoldCoin;

    @Override
    public void onCreate() {
        // Set first because every later step is given this context; the field stays null until
        // onCreate runs.
        mContext = getApplicationContext();
        // MiladorApplication.onCreate sets the data sync up from this configuration.
        MiladorDataSyncHelper.getInstance().setConfiguration(new DataSyncConfig.Builder()
                .setTaskSetupListener(new SyncTaskSetup(new GartetorDataSynchronizerFactory()))
                .build());
        SharedPrefManager.init(mContext);

        super.onCreate();

        ImageLoaderManager.getInstance(mContext);
        AppModelManager.initManager(mContext);
        AsyncFileManager.init(mContext);
        gartetorTracker = new GartetorTracker(mContext);
        AnalyticManager.init(this);

        Intent startup = new Intent(mContext, AppStarupDataLoderService.class);
        startup.setAction(AppStarupDataLoderService.ACTION_START_UP);
        startService(startup);
    }

    public static GartetorApplication getApp() {
        // sApplication is an inherited field, and the cast throws ClassCastException if it holds
        // another application class.
        return (GartetorApplication) sApplication;
    }

    public GartetorTracker getGartetorTracker() {
        return gartetorTracker;
    }

    /**
     * Set when a purchase with credits starts, so the coins show once it is done.
     */
    public void setShowGoldCoin(boolean showGoldCoin) {
        this.showGoldCoin = showGoldCoin;
    }

    /**
     * Builds the sync tasks from the rows GartetorDataSyncTaskCreator registers, each with the
     * synchronizer the factory gives for its id; on later starts, a changed period is written
     * back to the stored row.
     */
    private static class SyncTaskSetup implements DataSyncTaskSetupListener {
        private final DataSynchronizerFactory factory;
        /**
         * Rows from the most recent initTasks, keyed by task id. The map is null until initTasks
         * runs and replaced on each call.
         */
        private Map<Integer, DataSyncTaskTable> created;

        SyncTaskSetup(DataSynchronizerFactory factory) {
            this.factory = factory;
        }

        @Override
        public Map<Integer, MiladorDataSyncTask> initTasks(Context context) {
            GartetorDataSyncTaskCreator creator = new GartetorDataSyncTaskCreator(context);
            // The creator is asked to prepare first, and the tasks then come only from the rows
            // getTasks returns.
            creator.onPrepareTasks(context);
            created = new HashMap<>();
            Map<Integer, MiladorDataSyncTask> tasks = new HashMap<>();
            for (DataSyncTaskTable table : creator.getTasks()) {
                MiladorDataSynchronizer synchronizer = factory.getDataSynchronizer(table.getTaskId());
                // A task id with no synchronizer is skipped entirely. It becomes no task and never
                // enters created, so updateTasks returns false for it.
                if (synchronizer == null) {
                    continue;
                }
                // obtain supplies the task object, and DataBuilder copies the row onto it. The
                // notified flag becomes VALUE_NOTIFIED or VALUE_WAIT, and a missing modify date
                // becomes 0.
                MiladorDataSyncTask task = MiladorDataSyncTask.obtain();
                new MiladorDataSyncTask.DataBuilder()
                        .setTaskId(table.getTaskId())
                        .setSerialNumber(table.getSerialNumber())
                        .setUpdateTime(table.getUpdateTime())
                        .setEnabled(table.isEnabled())
                        .setNotified(table.isNotified() ? DataSyncTaskTable.VALUE_NOTIFIED : DataSyncTaskTable.VALUE_WAIT)
                        .setModifyDateTime(table.getModifyDateTime() != null ? table.getModifyDateTime().getTime() : 0L)
                        .buildToTask(task);
                // Only the synchronizer's class is kept; the instance from the factory serves no
                // other purpose here.
                task.setSynchronizerClass(synchronizer.getClass());
                // Both maps are keyed by id, so if two rows share an id, the later row replaces
                // the earlier one in each.
                tasks.put(table.getTaskId(), task);
                created.put(table.getTaskId(), table);
            }
            return tasks;
        }

        @Override
        public boolean updateTasks(Context context, MiladorDataSyncTask task) {
            DataSyncTaskTable stored = task.getData();
            DataSyncTaskTable table = created != null ? created.get(stored.getTaskId()) : null;
            // Only the update time is compared and copied. For example, stored 60 and registered
            // 30 change the stored value to 30 and return true. Equal values, or no initTasks yet,
            // return false and write nothing.
            if (table != null && table.getUpdateTime() != stored.getUpdateTime()) {
                stored.setUpdateTime(table.getUpdateTime());
                return true;
            }
            return false;
        }
    }
}
