/*
 * Schedules and triggers background data sync. It keeps each sync task's settings in an ORMLite
 * table, sets repeating alarms for seven fixed periods, and turns alarm broadcasts, wifi
 * broadcasts and app lifecycle events into starts of a sync service. init must run after
 * setConfiguration to seed the table from the listener's tasks. onApplicationCreate then starts
 * the service, registers the two receivers and schedules the alarms, and onApplicationDestory
 * undoes the receivers and alarms through recycle. getDataSynchronizerIds and
 * getNotifiedDataSynchronizerIds report which task ids are due, while notifySynchronizer flags one
 * task and starts it directly.
 */
package com.milador.lib.app.datasync;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.milador.lib.app.MiladorApplication;
import com.milador.lib.app.MiladorApplicationLifecycleCallback;
import com.milador.lib.model.database.DataSyncDatabaseHelper2;
import com.milador.lib.model.database.DataSyncTaskTable;
import com.milador.lib.utility.AppUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class MiladorDataSyncHelper implements MiladorApplicationLifecycleCallback {

    /**
     * Created lazily by getInstance and cleared by destory. The static notifySynchronizer reads it
     * directly and does nothing while it is null.
     */
    private static MiladorDataSyncHelper INSTANCE;

    /**
     * Supplies the task setup listener and holds the task map built in init. While it is null,
     * init stores nothing and getTasks returns null.
     */
    private DataSyncConfig configuration;

    //每次alarm事件的回调接收器
    private AlarmEventReceiver alarmEventReceiver;

    //wifi的状态变化接收器
    private WifiActiveReceiver wifiReceiver;

    /**
     * Stops onApplicationCreate from registering the receivers twice and stops recycle from
     * unregistering receivers that were never registered; recycle resets it, so a later create
     * registers them again.
     */
    private boolean isReceiverRegistered;

    /**
     * Action for starting the service for a single task; onInvoke adds that task's id as the
     * task_id extra.
     */
    public static final String ACTION_SYNC_ID = "com.milador.lib.app.alarm.event.sync.ID";

    public static final String ACTION_EVERYTIME = "com.milador.lib.app.alarm.event.sync.EVERYTIME";

    private static final String ALARM_BASE_URI = "content://alarm/sync_schedule/";

    public static final String ACTION_3_MINS = "com.milador.lib.app.alarm.event.3MINS";

    public static final String ACTION_30_MINS = "com.milador.lib.app.alarm.event.30MINS";

    public static final String ACTION_SHORT_TIME = "com.milador.lib.app.alarm.event.2HRS";

    public static final String ACTION_MEDIUM_TIME = "com.milador.lib.app.alarm.event.8HRS";

    public static final String ACTION_LONG_TIME = "com.milador.lib.app.alarm.event.12HRS";

    public static final String ACTION_DAY = "com.milador.lib.app.alarm.event.1DAY";

    public static final String ACTION_WEEK = "com.milador.lib.app.alarm.event.1WEEK";

    /**
     * Alarm periods in minutes. Each entry's index is also its PendingIntent request code. The
     * switch statements in registerToAlarmManager and unregisterFromAlarmManager each need a case
     * for every value, and onApplicationCreate's filter needs its action; otherwise that period
     * gets no alarm or no receiver.
     */
    private static final int[] ALARM_LISTENS = {3, 30, 120, 480, 720, 1440, 10080};

    private Object lock = new Object();//保护appResumed读写的锁

    /**
     * True from onApplicationRunning until the next pause or destroy, so only the first running
     * callback after a pause starts the service.
     */
    private boolean appResumed;

    private MiladorDataSyncHelper() {
        this.alarmEventReceiver = new AlarmEventReceiver();
        this.wifiReceiver = new WifiActiveReceiver();
    }

    /**
     * 初始化数据同步调度器
     *
     * @param context 上下文
     * @return 始终返回 {@code false}
     */
    public final boolean init(Context context) {

        if (configuration != null && context != null) {

            DataSyncTaskSetupListener listener = configuration.getTaskSetupListener();
            if (listener != null) {

                // The map is stored even when it is null, so getTasks returns exactly what the
                // listener produced.
                Map<Integer, MiladorDataSyncTask> map = listener.initTasks(context);
                configuration.setTasks(map);

                if (map != null) {

                    RuntimeExceptionDao<DataSyncTaskTable, Integer> dao = getDao(context);


                    List<MiladorDataSyncTask> tasks = new ArrayList<>();
                    MiladorDataSyncTask task;
                    // Null entries are dropped because the creator reads data from every task it
                    // is given.
                    for (Object object : map.values()) {
                        task = (MiladorDataSyncTask) object;
                        if (task != null) {
                            tasks.add(task);
                        }
                    }

                    // Runs in one ORMLite batch. It inserts rows for task ids not yet stored. For
                    // ids already stored, it replaces each task's data with the stored row, so
                    // saved enabled, notified and modify-time values are kept instead of the
                    // listener's defaults.
                    dao.callBatchTasks(new BulkTaskDataCreator(tasks, dao));

                    //对于task部分值更新，比如更新时间间隔
                    tasks.clear();
                    // A second pass lets the listener adjust tasks that now hold their stored
                    // rows. Only tasks it reports as changed are written back, and the updator
                    // copies just their update interval onto the stored row.
                    Iterator iterator = map.values().iterator();
                    while (iterator.hasNext()) {
                        task = (MiladorDataSyncTask) iterator.next();
                        if (listener.updateTasks(context, task)) {
                            tasks.add(task);
                        }
                    }

                    if (!tasks.isEmpty()) {
                        dao.callBatchTasks(new BulkTaskDataUpdator(tasks, dao));
                    }
                }
            }
        }

        return false;
    }

    /**
     * @return 获取调度器
     */
    public static final MiladorDataSyncHelper getInstance() {

        // Double-checked creation. The outer check skips the lock once the instance exists, and
        // the inner check under the lock keeps two threads from each creating one.
        if (INSTANCE == null) {
            synchronized (MiladorDataSyncHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MiladorDataSyncHelper();
                }
            }
        }

        return INSTANCE;
    }

    /**
     * 释放调度器
     */
    public static final void destory() {

        // Only drops the static reference; the receivers and alarms stay registered unless recycle
        // has already run.
        if (INSTANCE != null) {

            INSTANCE = null;
        }
    }

    public void setConfiguration(DataSyncConfig configuration) {
        this.configuration = configuration;
    }

    /**
     * 按照id通知相应的数据同步器同步指定的数据
     *
     * @param sync 数据同步id
     * @return 当该同步器被激活并可用的时候 才会返回 {@code true} 其余情况下返回fasle
     * <p>
     * 需要{ @link MiladorApplication}
     */
    public static final boolean notifySynchronizer(Context context, int sync) {

        // Returns true only when the row exists, is enabled and is not yet notified. Further calls
        // while the stored notified flag is still set return false and start nothing.
        boolean succeed = false;
        if (context != null) {

            MiladorApplication app = null;

            // The application is taken from an application context, from an activity, or from any
            // context whose application context is a MiladorApplication; otherwise app stays null.
            if (context instanceof MiladorApplication) {
                app = (MiladorApplication) context;
            } else if (context instanceof Activity) {
                app = (MiladorApplication) (((Activity) context).getApplication());
            } else if (context.getApplicationContext() instanceof MiladorApplication) {
                app = (MiladorApplication) (context.getApplicationContext());
            }

            if (INSTANCE != null) {

                RuntimeExceptionDao<DataSyncTaskTable, Integer> dao = INSTANCE.getDao(context);
                DataSyncTaskTable data = dao.queryForId(sync);

                if (data != null) {

                    if (data.isEnabled()) {
                        if (!data.isNotified()) {
                            // The flag is saved before the service starts, so a quick repeated
                            // call already sees it and does not start the same task again.
                            data.setNotified(DataSyncTaskTable.VALUE_NOTIFIED);
                            dao.update(data);

                            INSTANCE.forceStartingSyncTask(app, sync);
                            succeed = true;
                        }
                    }
                }
            }
        }

        return succeed;
    }

    public boolean isApplicationResumed() {
        synchronized (lock) {
            return appResumed;
        }
    }

    private void setApplicationResumed(boolean resumed) {
        synchronized (lock) {
            appResumed = resumed;
        }
    }

    /**
     * Sets the stored enabled flag. A disabled task is left out of both due-id queries and is
     * refused by notifySynchronizer. Returns true when the update touched at least one row, and
     * expects the task id to be stored already.
     */
    public boolean setTaskEnabled(Context context, int taskId, boolean enabled) {

        RuntimeExceptionDao<DataSyncTaskTable, Integer> dao = getDao(context);
        DataSyncTaskTable data = dao.queryForId(taskId);

        data.setEnabled(enabled);
        int count = dao.update(data);

        return count > 0;
    }

    public void forceStartingSyncTask(Context context, int id) {
        onInvoke(context, ACTION_SYNC_ID, id);
    }

    public void forceStartingSyncTask(Context context) {
        onInvoke(context, ACTION_EVERYTIME);
    }

    /**
     * Sends an explicit intent to DataSyncIntentService. An id below zero means no particular
     * task, so the task_id extra is left out; the two-argument overload passes -1 for exactly
     * this.
     */
    private void onInvoke(Context context, String action, int id) {

        Intent intent = new Intent();
        intent.setClass(context, DataSyncIntentService.class);
        intent.setAction(action);
        if (id >= 0) {
            intent.putExtra("task_id", id);
        }

        context.startService(intent);
    }

    public void onInvoke(Context context, String action) {
        onInvoke(context, action, -1);
    }

    /**
     * Returns the ids of enabled tasks whose stored interval equals updateType, in minutes, and
     * that are due by elapsed time, ordered by serial number. Returns an empty array when there is
     * no DAO or the query fails.
     */
    int[] getDataSynchronizerIds(Context context, int updateType) {

        List<Integer> list = new ArrayList<>();
        RuntimeExceptionDao<DataSyncTaskTable, Integer> dao = getDao(context);

        if (dao == null) {
            return new int[0];
        }

        QueryBuilder<DataSyncTaskTable, Integer> builder = dao.queryBuilder();
        try {

            // The column names must match those stored for DataSyncTaskTable. A failure while
            // building this clause is only logged.
            builder.where().eq("update_time", updateType)
                    .and()
                    .eq("enabled", true);

        } catch (SQLException e) {
            Log.d("MiladorDataSyncHelper", "" + e);
        }

        List<DataSyncTaskTable> datas = executeQuery(builder);
        if (datas != null) {

            long currentMills = System.currentTimeMillis();
            long modifyTime;
            int min;

            for (DataSyncTaskTable table : datas) {

                if (table != null) {

                    if (table.getModifyDateTime() != null) {
                        modifyTime = table.getModifyDateTime().getTime();
                    } else {
                        modifyTime = 0;
                    }

                    // DataBuilder.build stores a null modify time when the time is zero or less.
                    // Such a task counts as never synced and is due at once.
                    if (modifyTime == 0) {//没有修改时间则直接添加

                        list.add(table.getTaskId());

                    } else { //按分钟计算距上次修改的间隔，取符合当前策略对应的同步任务

                        // Both times are cut to whole minutes before subtracting. For example,
                        // modified at 10:04:59 and now 10:05:01 gives 1, although only two seconds
                        // passed. A row modified 45 minutes ago gives 45, which is due for an
                        // updateType of 30.
                        min = (int) (currentMills / (60 * 1000) - modifyTime / (60 * 1000));

                        // VALUE_EVERYTIME rows need only one minute to pass; other rows need at
                        // least updateType minutes. The query already matched update_time to
                        // updateType, so the first branch applies only when updateType is
                        // VALUE_EVERYTIME.
                        if (table.getUpdateTime() == DataSyncTaskTable.VALUE_EVERYTIME && min >= 1) {
                            list.add(table.getTaskId());
                        } else if (table.getUpdateTime() != DataSyncTaskTable.VALUE_EVERYTIME && min >= updateType) {
                            list.add(table.getTaskId());
                        }
                    }

                }
            }

            // Unboxes the ids into an int array; a null id becomes -1.
            int[] s = new int[list.size()];
            Integer i;
            for (int j = 0; j < s.length; j++) {

                i = list.get(j);

                if (i != null) {
                    s[j] = i;
                } else {
                    s[j] = -1;
                }
            }

            return s;

        } else {

            return new int[0];
        }
    }

    /**
     * Returns the ids of enabled tasks whose notified flag is set, excluding VALUE_EVERYTIME
     * tasks, ordered by serial number. Unlike getDataSynchronizerIds, it makes no elapsed-time
     * check.
     */
    int[] getNotifiedDataSynchronizerIds(Context context) {

        List<Integer> list = new ArrayList<>();
        RuntimeExceptionDao<DataSyncTaskTable, Integer> dao = getDao(context);

        if (dao == null) {
            return new int[0];
        }

        QueryBuilder<DataSyncTaskTable, Integer> builder = dao.queryBuilder();
        try {

            builder.where()
                    .eq("notified", DataSyncTaskTable.VALUE_NOTIFIED)
                    .and()
                    .eq("enabled", true)
                    .and()
                    .not()
                    .eq("update_time", DataSyncTaskTable.VALUE_EVERYTIME);

        } catch (SQLException e) {
            Log.d("MiladorDataSyncHelper", "" + e);
        }

        List<DataSyncTaskTable> datas = executeQuery(builder);
        if (datas != null) {

            for (DataSyncTaskTable table : datas) {

                if (table != null) {

                    list.add(table.getTaskId());
                }
            }

            int[] s = new int[list.size()];
            Integer i;
            for (int j = 0; j < s.length; j++) {

                i = list.get(j);

                if (i != null) {
                    s[j] = i;
                } else {
                    s[j] = -1;
                }
            }

            return s;

        } else {

            return new int[0];
        }
    }

    /**
     * Sorts by serial_number, ascending. Returns null for a null builder or a failed query, and
     * both callers turn that into an empty array.
     */
    private List<DataSyncTaskTable> executeQuery(QueryBuilder<DataSyncTaskTable, Integer> builder) {

        if (builder != null) {

            builder.orderBy("serial_number", true);
            List<DataSyncTaskTable> datas;
            try {

                datas = builder.query();

            } catch (SQLException e) {

                e.printStackTrace();
                datas = null;
            }

            return datas;

        } else {

            return null;
        }
    }

    /**
     * Returns null when DataSyncDatabaseHelper2 provides no helper for the context.
     */
    public RuntimeExceptionDao<DataSyncTaskTable, Integer> getDao(Context context) {

        DataSyncDatabaseHelper2 helper = DataSyncDatabaseHelper2.getDatabaseHelper(context);
        if (helper == null) {
            return null;
        }

        return helper.getRuntimeExceptionDao(DataSyncTaskTable.class);
    }

    public Map<Integer, MiladorDataSyncTask> getTasks() {

        if (configuration != null) {
            return configuration.getTasks();
        }

        return null;
    }

    /**
     * Unregisters both receivers only if onApplicationCreate registered them, then cancels every
     * period alarm. Android expects the same context that registered the receivers.
     */
    public void recycle(Context context) {

        if (isReceiverRegistered) {
            context.unregisterReceiver(alarmEventReceiver);
            context.unregisterReceiver(wifiReceiver);
            isReceiverRegistered = false;
        }

        //移除日程安排
        unregisterFromAlarmManager(context);
    }

    /**
     * The intent carries only the action, so it reaches the receivers registered for that action
     * at runtime. Together with the request code, the action identifies the PendingIntent that
     * cancelling must find.
     */
    private Intent generateSyncScheduleIntent(Context context, String alarmAction) {

        return (context != null) ? new Intent(alarmAction) : null;
    }

    /**
     * 日程安排
     *
     * @param context 上下文
     */
    private void registerToAlarmManager(Context context) {

        //预防重复安排
        unregisterFromAlarmManager(context);

        AlarmManager am = (AlarmManager) context.getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);

        Intent i;
        PendingIntent pi;

        // Every alarm gets the current moment as its first trigger time, so all periods start
        // together and then repeat at their own interval.
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());

        long interval = 0;

        // Example: index 2 holds 120, so the alarm uses ACTION_SHORT_TIME, request code 2 and an
        // interval of 7,200,000 ms. The largest, one week, is 604,800,000 ms, which still fits in
        // int arithmetic before it widens to long.
        for (int idx = 0; idx < ALARM_LISTENS.length; idx++) {

            i = null;
            pi = null;

            switch (ALARM_LISTENS[idx]) {

                case 3:
                    i = generateSyncScheduleIntent(context.getApplicationContext(), ACTION_3_MINS);
                    interval = 3 * 60 * 1000;
                    break;

                case 30:
                    i = generateSyncScheduleIntent(context.getApplicationContext(), ACTION_30_MINS);
                    interval = 30 * 60 * 1000;
                    break;

                case 120:
                    i = generateSyncScheduleIntent(context.getApplicationContext(), ACTION_SHORT_TIME);
                    interval = 2 * 60 * 60 * 1000;
                    break;

                case 480:
                    i = generateSyncScheduleIntent(context.getApplicationContext(), ACTION_MEDIUM_TIME);
                    interval = 8 * 60 * 60 * 1000;
                    break;

                case 720:
                    i = generateSyncScheduleIntent(context.getApplicationContext(), ACTION_LONG_TIME);
                    interval = 12 * 60 * 60 * 1000;
                    break;

                case 1440:
                    i = generateSyncScheduleIntent(context.getApplicationContext(), ACTION_DAY);
                    interval = 24 * 60 * 60 * 1000;
                    break;

                case 10080:
                    i = generateSyncScheduleIntent(context.getApplicationContext(), ACTION_WEEK);
                    interval = 7 * 24 * 60 * 60 * 1000;
                    break;
            }

            if (i != null) {

                // Flag 0 returns the existing PendingIntent when one matches this request code and
                // action, and that is the one unregisterFromAlarmManager looks up.
                pi = PendingIntent.getBroadcast(context.getApplicationContext(), idx, i, 0);

            }

            if (pi != null) {
                // RTC_WAKEUP fires on wall-clock time and wakes the device; the repeat period is
                // in milliseconds.
                am.setRepeating(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), interval, pi);
            }

            interval = 0;
        }
    }

    private void unregisterFromAlarmManager(Context context) {

        AlarmManager am = (AlarmManager) context.getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);

        Intent i;
        PendingIntent pi;
        for (int idx = 0; idx < ALARM_LISTENS.length; idx++) {

            i = null;
            pi = null;

            switch (ALARM_LISTENS[idx]) {

                case 3:
                    i = generateSyncScheduleIntent(context.getApplicationContext(), ACTION_3_MINS);
                    break;

                case 30:
                    i = generateSyncScheduleIntent(context.getApplicationContext(), ACTION_30_MINS);
                    break;

                case 120:
                    i = generateSyncScheduleIntent(context.getApplicationContext(), ACTION_SHORT_TIME);
                    break;

                case 480:
                    i = generateSyncScheduleIntent(context.getApplicationContext(), ACTION_MEDIUM_TIME);
                    break;

                case 720:
                    i = generateSyncScheduleIntent(context.getApplicationContext(), ACTION_LONG_TIME);
                    break;

                case 1440:
                    i = generateSyncScheduleIntent(context.getApplicationContext(), ACTION_DAY);
                    break;

                case 10080:
                    i = generateSyncScheduleIntent(context.getApplicationContext(), ACTION_WEEK);
                    break;
            }

            if (i != null) {
                // FLAG_NO_CREATE gives null when no matching PendingIntent exists, so nothing is
                // created just to be cancelled. Request code and action must match the ones used
                // when scheduling.
                pi = PendingIntent.getBroadcast(context.getApplicationContext(), idx, i, PendingIntent.FLAG_NO_CREATE);
                if (pi != null) {
                    am.cancel(pi);
                }
            }
        }
    }


    @Override
    public void onApplicationCreate(Context context) {

        Intent intent = new Intent("com.milador.lib.app.datasync.DATA_SYNC_START");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }

        // Registers the alarm receiver for the seven period actions and the wifi receiver for wifi
        // state and network changes.
        if (!isReceiverRegistered) {

            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_3_MINS);
            filter.addAction(ACTION_30_MINS);
            filter.addAction(ACTION_SHORT_TIME);
            filter.addAction(ACTION_MEDIUM_TIME);
            filter.addAction(ACTION_LONG_TIME);
            filter.addAction(ACTION_DAY);
            filter.addAction(ACTION_WEEK);

            context.registerReceiver(alarmEventReceiver, filter);

            IntentFilter wifiFilter = new IntentFilter();
            wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            context.registerReceiver(wifiReceiver, wifiFilter);

            isReceiverRegistered = true;
        }

        //注册时间调度器
        registerToAlarmManager(context);
    }

    @Override
    public void onApplicationRunning(Context context) {

        // Only the first running callback after a pause or destroy starts the service; later calls
        // just keep the flag true.
        if (!isApplicationResumed()) {

            Intent intent = new Intent("com.milador.lib.app.datasync.DATA_SYNC_START");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setPackage(context.getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }

        setApplicationResumed(true);
    }

    @Override
    public void onApplicationPause(Context context) {
        setApplicationResumed(false);
    }

    @Override
    public void onApplicationDestory(Context context) {
        setApplicationResumed(false);
        recycle(context);
    }

    /**
     * On wifi state or network changes, starts the sync service only while AppUtils reports that
     * wifi is working, passing the broadcast action as data_sync_action. Any failure to start the
     * service is swallowed.
     */
    public class WifiActiveReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (AppUtils.isWifiWorking(context)) {

                String action = (intent != null) ? intent.getAction() : null;

                Intent service = new Intent("com.milador.lib.app.datasync.DATA_SYNC_START");
                service.addCategory(Intent.CATEGORY_DEFAULT);
                service.setPackage(context.getPackageName());
                if (action != null) {
                    service.putExtra("data_sync_action", action);
                }

                try {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(service);
                    } else {
                        context.startService(service);
                    }

                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Copies only the update interval from each task's data onto its stored row, leaving the
     * stored enabled, notified and modify-time values alone. Tasks with no data or no stored row
     * are skipped, and the rows it updated are returned.
     */
    private class BulkTaskDataUpdator implements Callable<List<DataSyncTaskTable>> {

        private List<MiladorDataSyncTask> tasks;

        private RuntimeExceptionDao<DataSyncTaskTable, Integer> dao;

        BulkTaskDataUpdator(List<MiladorDataSyncTask> tasks, RuntimeExceptionDao<DataSyncTaskTable, Integer> dao) {
            this.tasks = tasks;
            this.dao = dao;
        }

        @Override
        public List<DataSyncTaskTable> call() throws Exception {

            List<MiladorDataSyncTask> tasks = this.tasks;
            List<DataSyncTaskTable> list = new ArrayList<>();

            if (tasks != null && !tasks.isEmpty()) {

                MiladorDataSyncTask task;
                DataSyncTaskTable data;

                Iterator iterator = tasks.iterator();
                while (iterator.hasNext()) {

                    task = (MiladorDataSyncTask) iterator.next();
                    data = task.getData();
                    if (data != null) {
                        if (dao.idExists(data.getTaskId())) {

                            data = dao.queryForId(data.getTaskId());
                            data.setUpdateTime(task.getData().getUpdateTime());

                            dao.update(data);
                            list.add(data);
                        }
                    }
                }
            }

            return list;
        }
    }

    /**
     * Inserts rows for tasks whose id is not stored yet. For stored ids it replaces the task's
     * data with the stored row. Only the newly created rows are returned.
     */
    private class BulkTaskDataCreator implements Callable<List<DataSyncTaskTable>> {

        private List<MiladorDataSyncTask> tasks;

        private RuntimeExceptionDao<DataSyncTaskTable, Integer> dao;

        BulkTaskDataCreator(List<MiladorDataSyncTask> tasks, RuntimeExceptionDao<DataSyncTaskTable, Integer> dao) {
            this.tasks = tasks;
            this.dao = dao;
        }

        @Override
        public List<DataSyncTaskTable> call() throws Exception {

            List<MiladorDataSyncTask> tasks = this.tasks;
            List<DataSyncTaskTable> list = new ArrayList<>();

            if (tasks != null && !tasks.isEmpty()) {

                MiladorDataSyncTask task;
                DataSyncTaskTable data;

                Iterator iterator = tasks.iterator();
                while (iterator.hasNext()) {

                    task = (MiladorDataSyncTask) iterator.next();
                    data = task.getData();

                    if (data != null) {

                        if (!dao.idExists(data.getTaskId())) {
                            dao.create(data);
                            list.add(data);
                        } else {
                            data = dao.queryForId(data.getTaskId());
                            task.setData(data);
                        }
                    }
                }
            }

            return list;
        }
    }

    /**
     * 对通知事件进行处理
     */
    public class AlarmEventReceiver extends BroadcastReceiver {

        private static final String OPPO = "OPPO";

        /**
         * Forwards the alarm's action to the sync service as data_sync_action, so the service can
         * tell which period fired. Start failures are caught and printed only on the brand
         * matching the constant; on all other devices they propagate.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = (intent != null) ? intent.getAction() : null;

            Intent service = new Intent("com.milador.lib.app.datasync.DATA_SYNC_START");
            service.addCategory(Intent.CATEGORY_DEFAULT);
            service.setPackage(context.getPackageName());
            if (action != null) {
                service.putExtra("data_sync_action", action);
            }

            //On OPPO devices, failures when starting the service are caught
            if (OPPO.equalsIgnoreCase(Build.BRAND)) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(service);
                    } else {
                        context.startService(service);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(service);
                } else {
                    context.startService(service);
                }
            }
        }
    }
}
