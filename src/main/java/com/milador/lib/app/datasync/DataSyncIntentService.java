/*
 * Runs scheduled data sync tasks on the IntentService worker thread, which handles one intent at a
 * time. The intent's action picks which task ids to run: one interval category from the helper,
 * one id from an extra, or, for any other action, the every-time ids plus the notified ids. Each
 * id that has a registered task gets its synchronizer, and the task's database row is marked
 * running. The synchronizer then runs, and the row is set to wait or notified depending on the
 * outcome. A DataSyncResult is then passed to the task's finishing listener and broadcast with
 * ACTION_SYNCHRONIZER_DONE.
 */
package com.milador.lib.app.datasync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.DataSyncDatabaseHelper2;
import com.milador.lib.model.database.DataSyncTaskTable;
import com.milador.lib.model.entity.DataSyncResult;
import com.milador.lib.utility.AppUtils;
import com.milador.lib.utility.ErrorUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

public class DataSyncIntentService extends IntentService{

    private static final String SERVICE_NAME = "DataSyncIntentService";
    /**
     * DATA_TASK_ID is read only for the single-id action; DATA_RESULT_ID carries the reported task
     * id, or -1 when no task map exists.
     */
    public static final String DATA_TASK_ID = "task_id";
    public static final String DATA_RESULT_ID = "result_id";

    public static final String ACTION_SYNCHRONIZER_DONE = "com.milador.lib.app.datasync.SYNCHRONIZER_DONE";

    /**
     * The system creates the service through this public no-argument constructor; the name passed
     * on becomes the name of the worker thread.
     */
    public DataSyncIntentService() {

        this(SERVICE_NAME);
    }

    private DataSyncIntentService(String name) {

        super(name);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        String action = intent.getAction();


        int[] ids;

        MiladorDataSyncHelper dataSyncHelper = MiladorDataSyncHelper.getInstance();

        // Without an initialised helper the intent is dropped, and nothing is run or broadcast.
        if(dataSyncHelper == null){
            return;
        }

        // Each interval action maps to one DataSyncTaskTable interval value, and the helper
        // returns the ids registered under that value.
        if(TextUtils.equals(action, "com.milador.lib.app.alarm.event.3MINS")){
            /*3 mins*/
            ids = dataSyncHelper.getDataSynchronizerIds(getApplicationContext(), DataSyncTaskTable.VALUE_3_MINS);
        }
        else if(TextUtils.equals(action, "com.milador.lib.app.alarm.event.30MINS")){
            /*30 mins*/
            ids = dataSyncHelper.getDataSynchronizerIds(getApplicationContext(), DataSyncTaskTable.VALUE_30_MINS);
        }
        else if (TextUtils.equals(action, "com.milador.lib.app.alarm.event.2HRS")){
            /*120 mins*/
            ids = dataSyncHelper.getDataSynchronizerIds(getApplicationContext(), DataSyncTaskTable.VALUE_SHORT_TIME);
        }
        else if(TextUtils.equals(action, "com.milador.lib.app.alarm.event.8HRS")){
            /*480 mins*/
            ids = dataSyncHelper.getDataSynchronizerIds(getApplicationContext(), DataSyncTaskTable.VALUE_MEDIUM_TIME);
        }
        else if(TextUtils.equals(action, "com.milador.lib.app.alarm.event.12HRS")){
            /*720 mins*/
            ids = dataSyncHelper.getDataSynchronizerIds(getApplicationContext(), DataSyncTaskTable.VALUE_LONG_TIME);
        }
        else if(TextUtils.equals(action, "com.milador.lib.app.alarm.event.1DAY")){
            /*1440 mins*/
            ids = dataSyncHelper.getDataSynchronizerIds(getApplicationContext(), DataSyncTaskTable.VALUE_DAY);
        }
        else if(TextUtils.equals(action, "com.milador.lib.app.alarm.event.1WEEK")){
            /*10080 mins*/
            ids = dataSyncHelper.getDataSynchronizerIds(getApplicationContext(), DataSyncTaskTable.VALUE_WEEK);
        }
        else if(TextUtils.equals(action, "com.milador.lib.app.alarm.event.sync.ID")){
            // A missing extra defaults to -1, so a missing or negative id gives an empty array and
            // the loop below broadcasts nothing.
            int id = intent.getIntExtra(DATA_TASK_ID, -1);
            if(id >= 0){
                ids = new int[]{id};
            }
            else{
                ids = new int[0];
            }
        }
        else{

            // This branch also covers a null action. The two arrays are concatenated without
            // removing duplicates: ids1 {4, 7} and ids2 {7} give {4, 7, 7}, so task 7 runs twice.
            int[] ids1 = dataSyncHelper.getDataSynchronizerIds(getApplicationContext(), DataSyncTaskTable.VALUE_EVERYTIME);
            int[] ids2 = dataSyncHelper.getNotifiedDataSynchronizerIds(getApplicationContext());
            ids = new int[ids1.length + ids2.length];
            int j = 0;
            for(int i : ids1){
                ids[j++] = i;
            }
            for(int i : ids2){
                ids[j++] = i;
            }
        }
        if(AppUtils.isDebuggable(getApplicationContext())){
            Log.d(SERVICE_NAME, "Sync service, on handle intent, action = " + action + ", id = " + Arrays.toString(ids));
        }

        if(ids != null){

            Map<Integer, MiladorDataSyncTask> tasks = dataSyncHelper.getTasks();

            // The single broadcast here has no action set, unlike the per-task broadcasts, and it
            // reports -1 under DATA_RESULT_ID.
            if(tasks == null){

                Intent resultIntent = new Intent();
                resultIntent.putExtra(DATA_RESULT_ID, -1);
                sendBroadcast(resultIntent);
                return;
            }

            for(int i = 0; i < ids.length; i++){

                Integer key = ids[i];
                // Ids that have no registered task are skipped without any status change or
                // broadcast.
                if(tasks.containsKey(key)){

                    MiladorDataSyncTask task = tasks.get(key);

                    DataSyncResult result = new DataSyncResult();

                    MiladorDataSynchronizer synchronizer;

                    try
                    {
                        // If building the synchronizer throws, ErrorUtils turns the exception into
                        // an error code and message on the result, and the task is reported as
                        // ID_NO_SYNCHRONIZER.
                        synchronizer = (MiladorDataSynchronizer) task.synchronizer();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        synchronizer = null;

                        MusicPlayAlongAPIException aex = ErrorUtils.simpleHandleException(getApplicationContext(), ex);
                        if(aex != null)
                        {
                            result.setErrorCode(aex.getErrorCode());
                            result.setErrorMessage(aex.getFormatedMessage());
                        }
                    }
                    // The value that ends up here is what the result and the broadcast report: the
                    // synchronizer's return value, -2 when the run is not allowed, or
                    // ID_NO_SYNCHRONIZER.
                    int taskId;
                    Intent finishingIntent = new Intent();
                    finishingIntent.setAction(ACTION_SYNCHRONIZER_DONE);

                    if (synchronizer != null){

                        boolean appResumed = false;
                        if(dataSyncHelper != null){

                            appResumed = dataSyncHelper.isApplicationResumed();
                        }
                        // The first operand also needs appResumed, so the task runs exactly
                        // when the app is resumed or its task id exceeds 1000. The network check
                        // never changes the outcome.
                        if((synchronizer instanceof MiladorRemoteDataSynchronizer && AppUtils.isNetworkAvailable(getApplicationContext()) && appResumed) || appResumed || task.getData().getTaskId() > DataSyncTaskTable.VALUE_FORCE_TASK_BASE){

                            // The row is marked running with the current time before the run. The
                            // run counts as successful only when doSyncData returns this same id;
                            // the row then moves to wait with a fresh time.
                            updateDataSyncTaskStatus(getApplicationContext(), ids[i], DataSyncTaskTable.VALUE_RUNNING, System.currentTimeMillis());
                            taskId = synchronizer.doSyncData(getApplicationContext());
                            if(taskId == ids[i]){
                                updateDataSyncTaskStatus(getApplicationContext(), ids[i], DataSyncTaskTable.VALUE_WAIT, System.currentTimeMillis());
                                result.setSuccess(true);
                            }
                            else{
                                // Passing time 0 makes updateDataSyncTaskStatus keep the row's
                                // previous modify date.
                                updateDataSyncTaskStatus(getApplicationContext(), ids[i], DataSyncTaskTable.VALUE_NOTIFIED, 0);
                                result.setSuccess(false);
                            }
                        }
                        else{
                            // A task that is not allowed to run is marked notified without
                            // touching its modify date.
                            updateDataSyncTaskStatus(getApplicationContext(), ids[i], DataSyncTaskTable.VALUE_NOTIFIED, 0);
                            taskId = -2;
                            result.setSuccess(false);
                        }

                    }
                    else{
                        // With no synchronizer, the task's database row is left unchanged.
                        taskId = MiladorDataSynchronizer.ID_NO_SYNCHRONIZER;
                        result.setSuccess(false);
                    }


                    result.setTaskId(taskId);
                    finishingIntent.putExtra(DATA_RESULT_ID, taskId);
                    finishingIntent.putExtra("data_sync_result", result);

                    // The listener runs synchronously on this worker thread, before the broadcast
                    // is sent, and receives the same result object that goes into the intent.
                    if(task.getTaskFinishingListener() != null){

                        task.getTaskFinishingListener().onDataSyncFinishing(getApplication(), dataSyncHelper, result);
                    }
                    sendBroadcast(finishingIntent);
                }
            }
        }

    }

    /**
     * Loads the row by id and returns silently if the database helper, the DAO or the row is
     * missing. A positive time replaces the modify date, and the status is written through
     * setNotified before createOrUpdate saves the row.
     */
    private void updateDataSyncTaskStatus(Context context, int id, int status, long time){

        DataSyncDatabaseHelper2 databaseHelper = null;
        databaseHelper = DataSyncDatabaseHelper2.getDatabaseHelper(context);

        if(databaseHelper == null){
            return;
        }

        RuntimeExceptionDao<DataSyncTaskTable, Integer> dataSyncDao = databaseHelper.getMiladorDataSyncDao();

        if(dataSyncDao == null){
            return;
        }

        DataSyncTaskTable dataSyncData = dataSyncDao.queryForId(id);

        if(dataSyncData == null){
            return;
        }
        if(time > 0){
            dataSyncData.setModifyDateTime(new Date(time));
        }
        dataSyncData.setNotified(status);
        dataSyncDao.createOrUpdate(dataSyncData);
    }
}
