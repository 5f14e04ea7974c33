/*
 * Tracks application-wide lifecycle through one shared controller and passes events on to
 * registered MiladorApplicationLifecycleCallback listeners. onApplicationCreate must run first: it
 * keeps the Application, subscribes this object to its activity callbacks and sends the create
 * event. Activity starts and stops bump counters, and doNotify compares them to decide whether
 * running or pause reaches listeners. onApplicationDestory, directly or via destoryController,
 * sends destroy and unsubscribes.
 */
package com.milador.lib.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

public class ApplicationLifeController implements Application.ActivityLifecycleCallbacks {
    private static final int ACTION_CREATE = 0x000;
    private static final int ACTION_RUNNING = 0x001;
    private static final int ACTION_PAUSE = 0x002;
    private static final int ACTION_DESTORY = 0x003;
    /**
     * Built lazily by getInstance and reset to null by destoryController, after which getInstance
     * returns a fresh controller with no listeners.
     */
    private static ApplicationLifeController CONTROLLER = null;
    private Application application = null;
    /**
     * Keys only grow as listeners are added, so walking by index visits listeners in registration
     * order; every access locks on this array.
     */
    private SparseArray<MiladorApplicationLifecycleCallback> callbacks = new SparseArray<MiladorApplicationLifecycleCallback>();
    /**
     * These counters only increase; state comes from comparing a start/stop or resume/pause pair,
     * not from one count.
     */
    private int activityResumed = 0;
    private int activityPaused = 0;
    private int activityStarted = 0;
    private int activityStoped = 0;


    private ApplicationLifeController() {
    }

    public static final ApplicationLifeController getInstance() {
        if (CONTROLLER == null)
            synchronized (ApplicationLifeController.class) {
                if (CONTROLLER == null)
                    CONTROLLER = new ApplicationLifeController();
            }

        return CONTROLLER;
    }

    public void onApplicationCreate(Application application) {
        this.application = application;

        this.application.registerActivityLifecycleCallbacks(this);
        doNotify(this.application.getApplicationContext(), ACTION_CREATE);
    }

    public void registerAppLifecycleCallback(MiladorApplicationLifecycleCallback callback) {
        synchronized (callbacks) {
            // indexOfValue compares by identity (==), so registering the same instance twice is
            // ignored, as is null.
            if (callback != null && callbacks.indexOfValue(callback) < 0) {
                int size = callbacks.size();
                // keys are sorted, so one past the largest key is always unused
                int i = size == 0 ? 0 : callbacks.keyAt(size - 1) + 1;
                callbacks.put(i, callback);
            }
        }
    }

    public void unregisterAppLifecycleCallback(MiladorApplicationLifecycleCallback callback) {
        synchronized (callbacks) {
            int i = callbacks.indexOfValue(callback);
            if (callback != null && i > -1) {
                callbacks.removeAt(i);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Counted before notifying so doNotify sees this activity as visible: the first start
        // gives 1 > 0 and listeners get running.
        activityStarted++;

        final Application application = activity.getApplication();
        doNotify(application, ACTION_RUNNING);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activityResumed++;

    }

    @Override
    public void onActivityPaused(Activity activity) {
        activityPaused++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Switching from A to B, B starts (2 started) before A stops (1 stopped), so 2 > 1 and no
        // pause is sent; only when the last visible activity stops do the counts match and pause
        // goes out.
        activityStoped++;

        final Application application = activity.getApplication();
        doNotify(application, ACTION_PAUSE);
    }

    private boolean isApplicationInForeground() {
        return (activityResumed > activityPaused);//>>连接两个状态：当前激活的Activity数大于暂停的Activity数
    }

    private boolean isApplicationVisible() {
        return activityStarted > activityStoped;//>>连接两个状态：开始Activity数大于已停止Activity数
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public void onApplicationDestory() {
        doNotify(application, ACTION_DESTORY);
        if (application != null)
            application.unregisterActivityLifecycleCallbacks(this);
    }

    private void doNotify(Context application, int action) {
        synchronized (callbacks) {
            // Listeners run while the lock is held; walking a clone means a listener that
            // registers or unregisters from its callback changes the real array, not the one being
            // iterated.
            final SparseArray<MiladorApplicationLifecycleCallback> callbacks = this.callbacks.clone();
            final int length = callbacks.size();
            int i = 0;

            for (; i < length; i++) {
                switch (action) {
                    case ACTION_CREATE:
                        callbacks.valueAt(i).onApplicationCreate(application);
                        break;
                    case ACTION_RUNNING:
                        // Running goes out on every activity start while started exceeds stopped,
                        // so listeners can get it several times in a row.
                        if (isApplicationVisible())
                            callbacks.valueAt(i).onApplicationRunning(application);
                        break;
                    case ACTION_PAUSE:
                        if (!isApplicationVisible())
                            callbacks.valueAt(i).onApplicationPause(application);
                        break;
                    case ACTION_DESTORY:
                        callbacks.valueAt(i).onApplicationDestory(application);
                        break;
                }
            }
        }
    }

    public static final void destoryController() {
        if (CONTROLLER != null) {
            synchronized (CONTROLLER) {
                if (CONTROLLER != null) {
                    CONTROLLER.onApplicationDestory();
                    CONTROLLER.application = null;
                }
            }

            // Dropping the singleton also drops every registered listener; they must be registered
            // again on the next instance.
            CONTROLLER = null;
        }
    }
}
