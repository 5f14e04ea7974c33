/*
 * A process-wide singleton that sends analytics to Baidu StatService and a Google Analytics
 * Tracker. init must be called with a non-null application before shared() returns anything but
 * null, and destory() puts it back to null. Baidu is set up in the constructor. The GA tracker is
 * fetched from the application on first use and cached in the trackers map, keyed by integer. The
 * onResume and onPause overloads send page events to Baidu, while events and screen views go to
 * GA.
 */
package com.milador.musicplayalong.commons;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.baidu.mobstat.StatService;
import com.milador.musicplayalong.MyApplication;
import com.milador.lib.utility.AppUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticManager {
    private static AnalyticManager INSTANCE;
    private static final Integer TRACKER_GA_DEFAULT = 1;
    private static final Integer TRACKER_BAIDU = 2;
    /**
     * Holds at most one tracker per key: TRACKER_GA_DEFAULT for a GA Tracker and TRACKER_BAIDU for
     * StatService.
     */
    private final SimpleArrayMap<Integer, Object> trackers = new SimpleArrayMap<Integer, Object>();

    private MyApplication application;

    private AnalyticManager(MyApplication application) {
        this.application = application;
        initBaiduTracker();
    }

    public static final void init(MyApplication application) {
        // A null application leaves INSTANCE null, and a call made after an instance exists does
        // nothing.
        if (INSTANCE == null) {
            synchronized (AnalyticManager.class) {
                if (INSTANCE == null && application != null) {
                    INSTANCE = new AnalyticManager(application);
                }
            }
        }
    }

    private void initBaiduTracker() {
        // Baidu's debug logging is switched on only when the app is debuggable.
        boolean isDebugging = AppUtils.isDebuggable(application);
        StatService.setDebugOn(isDebugging);
        StatService.setAppKey("YOUR_BAIDU_APP_KEY");
    }

    public static final synchronized AnalyticManager shared() {
        return INSTANCE;
    }

    /**
     * After this call, shared() returns null until init is called again.
     */
    public static final synchronized void destory() {
        if (INSTANCE != null) {
            INSTANCE.application = null;
            INSTANCE = null;
        }
    }

    /**
     * Only a Tracker or a StatService is stored; any other object is ignored. A later tracker of
     * the same kind replaces the earlier one.
     */
    public synchronized void addTracker(Object tracker) {
        if (trackers != null) {
            if (tracker instanceof Tracker) {
                trackers.put(TRACKER_GA_DEFAULT, tracker);
            } else if (tracker instanceof StatService) {
                StatService.setAppChannel(application.getApplicationContext(), "", false);
                trackers.put(TRACKER_BAIDU, tracker);
            }
        }
    }

    /**
     * Asks the application only when nothing is cached. A null result is not cached, so the next
     * call asks again.
     */
    private Tracker getGADefaultTracker() {
        Tracker defTracker = null;
        if (trackers.containsKey(TRACKER_GA_DEFAULT)) {
            defTracker = (Tracker) trackers.get(TRACKER_GA_DEFAULT);
        } else {
            defTracker = application.getDefaultTracker();
            if (defTracker != null) {
                addTracker(defTracker);
            } else {
                defTracker = null;
            }
        }

        return defTracker;
    }

    /**
     * The onResume and onPause overloads go to Baidu only and should be called in pairs for each
     * screen; a fragment is counted as a page of its activity.
     */
    public void onResume(Activity activity) {
        StatService.onResume(activity);
    }

    public void onResume(Fragment fragment) {
        StatService.onPageStart(fragment.getActivity(), fragment.getClass().getName());
    }

    public void onResume(android.app.Fragment fragment){
        StatService.onPageStart(fragment.getActivity(), fragment.getClass().getName());
    }
    
    public void onPause(Activity activity) {
        StatService.onPause(activity);
    }

    public void onPause(android.app.Fragment fragment){
        StatService.onPageEnd(fragment.getActivity(), fragment.getClass().getName());
    }
    
    public void onPause(Fragment fragment) {
        StatService.onPageEnd(fragment.getActivity(), fragment.getClass().getName());
    }

    public void sendEventWithGA(String category, String action) {
        sendEventWithGA(category, action, null, 1);
    }

    public void sendEventWithGA(String category, String action, String label) {
        sendEventWithGA(category, action, label, 1);
    }

    /**
     * The shorter overloads pass a value of 1 and a null label. The label is set only when it is
     * non-empty, and nothing is sent while no GA tracker is available.
     */
    public void sendEventWithGA(String category, String action, String label, int value) {
        Tracker tracker = getGADefaultTracker();
        if(tracker != null){
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
            builder.setCategory(category).setAction(action).setValue(value);
            if (!TextUtils.isEmpty(label)) {
                builder.setLabel(label);
            }
    
            tracker.send(builder.build());
        }
    }

    public void sendScreenNameWithGA(String screenName){
        sendScreenNameWithGA(screenName, 0, null);
    }
    
    /**
     * The screen name is set on the tracker itself, so it also stays with later hits. A custom
     * dimension is attached only when the index is above 0 and the value is non-empty, so (name,
     * 0, null) sends a plain screen view.
     */
    public void sendScreenNameWithGA(String screenName, int dimensionIndex, String dimensionValue) {
        Tracker tracker = getGADefaultTracker();
        if(tracker != null){
            tracker.setScreenName(screenName);
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
            if(dimensionIndex <= 0 || TextUtils.isEmpty(dimensionValue)){
                tracker.send(builder.build());
            } else {
                tracker.send(builder.setCustomDimension(dimensionIndex, dimensionValue).build());
            }
        }
    }
}
