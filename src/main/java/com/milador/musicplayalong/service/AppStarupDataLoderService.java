/*
 * Runs on the IntentService worker thread and, for any intent it gets, creates the app model,
 * product and shared-preference managers. Each one is created only if its shared() instance does
 * not exist yet.
 */
package com.milador.musicplayalong.service;

import android.app.IntentService;
import android.content.Intent;

import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.ProductManager;

/**
 * Makes sure the shared managers are initialized after the app starts.
 */
public class AppStarupDataLoderService extends IntentService {

    public static final String DATA_LOAD_EVENT_ID = "startup_dataload_event_id";

    public static final String ACTION_START_UP = "com.milador.musicplayalong.action.STARTUP_DATA_LOAD";

    public static final int EVENT_ERROR = -2;


    /**
     * Android creates the service through this no-argument constructor; IntentService uses the
     * name passed on to name its worker thread.
     */
    public AppStarupDataLoderService() {
        this("AppStarupDataLoderService");
    }

    private AppStarupDataLoderService(String name) {
        super(name);
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if(AppModelManager.shared() == null) AppModelManager.initManager(getApplicationContext());
        if(ProductManager.shared() == null) ProductManager.init(getApplicationContext());
        if(SharedPrefManager.shared() == null) SharedPrefManager.init(getApplicationContext());
    }
}
