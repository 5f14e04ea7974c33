/*
 * Forwards data sync start requests to the helper's onInvoke on an IntentService worker thread. On
 * API 26 and later, onCreate creates a notification channel and puts the service in the foreground
 * with an empty notification before any intent is handled. onDestroy cancels the app's
 * notifications and leaves the foreground. Calls into the helper are made while holding the helper
 * object's lock.
 */
package com.milador.lib.app.datasync;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Handles only ACTION_MILADOR_DATA_SYNC_START and passes the data_sync_action extra to the helper's
 * onInvoke as a filter. That extra may be null.
 */
public class DataSyncStartupService extends IntentService {

    private static final String SERVICE_NAME = "DataSyncStartupService";


    public static final String ACTION_MILADOR_DATA_SYNC_START = "com.milador.lib.app.datasync.DATA_SYNC_START";
    public static final String EXTRA_ACTION = "data_sync_action";

    public static final String NOTIFICATION_CHANNEL = "DataSyncStartupServiceNotificationChannel";
    /**
     * This field is assigned only on API 26 and later, so on older versions onDestroy skips
     * cancelAll.
     */
    private NotificationManager manager;


    public DataSyncStartupService() {

        this(SERVICE_NAME);
    }
    private DataSyncStartupService(String name) {

        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel has to exist before startForeground, because on API 26 and later a
        // notification is posted to a named channel.
        if(Build.VERSION.SDK_INT >= 26)
        {
            /*create notification channel*/
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, "伴奏王同步数据", NotificationManager.IMPORTANCE_DEFAULT);
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);

            Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL).build();
            // The foreground notification uses id 1, and stopForeground(true) in onDestroy removes
            // it.
            startForeground(1, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(manager != null)
        {
            /*cancel all notifications of this app*/
            manager.cancelAll();
        }

        /*leave the foreground state and remove its notification*/
        stopForeground(true);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        String action = intent.getAction();

        if(ACTION_MILADOR_DATA_SYNC_START.equals(action)){

            // Without a helper instance, the start intent is ignored.
            if(MiladorDataSyncHelper.getInstance() != null){

                MiladorDataSyncHelper dataSyncHelper =  MiladorDataSyncHelper.getInstance();
                String filter = intent.getStringExtra(EXTRA_ACTION);

                // Locking on the helper serialises this call with any other code that synchronises
                // on the same instance.
                synchronized (dataSyncHelper) {
                    dataSyncHelper.onInvoke(getApplication(), filter);
                }
            }
        }
    }
}
