package com.milador.lib.app.datasync;

import android.content.Context;

import java.util.Map;

public interface DataSyncTaskSetupListener {

    /**
     * Returns the tasks keyed by task id, the key the sync service looks ids up by.
     */
    Map<Integer, MiladorDataSyncTask> initTasks(Context context);
    /**
     * Indicates whether the given existing task needs to be updated.
     * @param context The context for re-initializing the tasks
     * @param task the existing task to reload
     *
     * @return whether the task needs to be reloaded
     */
    boolean updateTasks(Context context, MiladorDataSyncTask task);

}
