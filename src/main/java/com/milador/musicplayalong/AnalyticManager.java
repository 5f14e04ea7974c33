/*
 * Keeps one process-wide analytics instance, created by init, which starts the GrowingIO SDK and
 * stores its instance in a map keyed by integer tracker ids. The Gartetor tracker is fetched from
 * the application on demand and receives the app-open traces. traceAppOpen and
 * traceAppOpenDiffTime read and write the same last-open timestamp in SharedPrefManager, so a call
 * to either one can hold back the other for an hour. shared() returns null before init and after
 * destory, so callers must check it.
 */
package com.milador.musicplayalong;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.milador.musicplayalong.analytic.GartetorTracker;
import com.milador.musicplayalong.analytic.GrowingioCs;
import com.milador.musicplayalong.analytic.GrowingioPs;
import com.milador.musicplayalong.analytic.Trace;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.growingio.android.sdk.collection.Configuration;
import com.growingio.android.sdk.collection.GrowingIO;

public class AnalyticManager {

    /**
     * Null until init succeeds with a non-null application, and null again after destory.
     */
    private static AnalyticManager INSTANCE;
    private static final Integer TRACKER_GA_DEFAULT = 1;
    private static final Integer TRACKER_GARTETOR = 3;
    private static final Integer TRACKER_GROWINGIO = 4;

    private GartetorApplication application;
    /**
     * Maps tracker ids to tracker objects; only the GrowingIO entry is ever put into it.
     */
    private final SimpleArrayMap<Integer, Object> trackers;

    private AnalyticManager(GartetorApplication application) {
        trackers = new SimpleArrayMap<Integer, Object>();
        this.application = application;
    }

    /**
     * Double-checked locking turns repeated calls into no-ops once an instance exists. A null
     * application leaves the singleton unset.
     */
    public static final void init(GartetorApplication application) {
        if (INSTANCE == null) {
            synchronized (AnalyticManager.class) {
                if (INSTANCE == null) {
                    if (application != null) {
                        INSTANCE = new AnalyticManager(application);
                        INSTANCE.initGrowingIOTracker();
                    }
                }
            }
        }
    }

    /**
     * Starts GrowingIO with the application and this configuration, then registers
     * GrowingIO.getInstance() under TRACKER_GROWINGIO.
     */
    private void initGrowingIOTracker() {
        GrowingIO.startWithConfiguration(application, new Configuration()
                .useID()
                .setChannel("Gartetor")
                .trackAllFragments()
                .setZone("uc")
        );
        addTracker(GrowingIO.getInstance());
    }

    public static final synchronized AnalyticManager shared() {
        return (INSTANCE);
    }

    /**
     * Drops the application reference and the singleton; a later init builds a fresh instance and
     * runs GrowingIO setup again.
     */
    public static final synchronized void destory() {
        if (INSTANCE != null) {
            INSTANCE.application = null;
            INSTANCE = null;
        }
    }

    /**
     * Objects other than GrowingIO are ignored, so the map holds at most one entry.
     */
    public synchronized void addTracker(Object tracker) {
        if (tracker instanceof GrowingIO) {
            trackers.put(TRACKER_GROWINGIO, tracker);
        }
    }

    private GrowingIO getGrowingIOTracker() {
        if (trackers.containsKey(TRACKER_GROWINGIO)) {
            return (GrowingIO) (trackers.get(TRACKER_GROWINGIO));
        }
        return null;
    }

    /**
     * Returns null when the application provides no tracker.
     */
    public GartetorTracker getGartetorTracker() {
        if (trackers.containsKey(TRACKER_GARTETOR)) {
            return (GartetorTracker) (trackers.get(TRACKER_GARTETOR));
        }
        // addTracker does not store a GartetorTracker, so this reads it from the application on each
        // call.
        GartetorTracker gartetorTracker = application.getGartetorTracker();
        if (gartetorTracker != null) {
            addTracker(gartetorTracker);
            return gartetorTracker;
        }
        return null;
    }

    /**
     * The trace is dropped without error when no Gartetor tracker is available.
     */
    public void sendGartetorTrace(final Trace trace) {
        final GartetorTracker gartetorTracker = getGartetorTracker();
        if (gartetorTracker != null) {
            gartetorTracker.saveTrace(trace);
        }
    }

    /**
     * Nothing is sent when GrowingIO is not registered or either argument is null; the next
     * overload does the same for framework fragments.
     */
    public void traceFragmentByGrowingIO(Activity activity, Fragment fragment) {
        final GrowingIO growingIO = getGrowingIOTracker();
        if (growingIO != null && activity != null && fragment != null) {
            growingIO.trackFragment(activity, fragment);
        }
    }

    public void traceFragmentByGrowingIO(Activity activity, android.app.Fragment fragment) {
        final GrowingIO growingIO = getGrowingIOTracker();
        if (growingIO != null && activity != null && fragment != null) {
            growingIO.trackFragment(activity, fragment);
        }
    }

    public void onResume(final android.app.Fragment fragment) {
    }

    public void onResume(final android.app.Activity activity) {
    }

    public void onResume(final Fragment fragment) {
    }

    public void onPause(final android.app.Fragment fragment) {
    }

    public void onPause(final android.app.Activity activity) {
    }

    public void onPause(final Fragment fragment) {
    }

    public void sendGrowingioEvent(final String eventName, Pair<String, String>... eventLabels) {
    }

    public GrowingioCs growingioCs() {
        return (new GrowingioCs());
    }

    public GrowingioPs growingioPs() {
        return (new GrowingioPs());
    }

    public void sendGrowingioPS(android.app.Activity activity, GrowingioPs growingioPs) {
    }

    public void sendGrowingioPS(android.app.Fragment fragment, GrowingioPs growingioPs) {
    }

    public void sendGrowingioPS(Fragment fragment, GrowingioPs growingioPs) {
    }

    public void sendGrowingioCS(GrowingioCs growingioCs) {
    }

    public void sendGrowingioCS(GartetorUser gartetorUser) {
    }

    public void sendLoginByGrowingio(String userId) {
    }

    public void traceAppOpen() {
        final SharedPrefManager settings = SharedPrefManager.shared();
        long latestAppOpenTimestamp = settings.getLastAppOpenTimestamp();
        final long currentTimestamp = System.currentTimeMillis();
        // trace at most once per hour
        if (latestAppOpenTimestamp > 0) {
            // Elapsed time is in whole seconds by integer division. For example, a last open at
            // 10:00:00 and a current time of 10:30:00 gives 1800, which is under 3600, so nothing
            // is recorded. A stored value of 0 skips this check.
            long sessionLength = (currentTimestamp - latestAppOpenTimestamp) / 1000;
            if (sessionLength < 3600) {
                return;
            }
        }
        final String versionString = GartetorUtils.getAppVersionName(application);
		// The version name is cut before its last '-', so "2.3.1-beta" becomes "2.3.1".
		String detailedVersionString = versionString
				.substring(0, versionString.lastIndexOf("-"));
        String storeId = GartetorUtils.getAppStoreId(application);
        String userId = settings.getUserId();
        // The trace value is the trimmed version alone, or version|userId when a user id is
        // stored.
        String traceVal = TextUtils.isEmpty(userId) ? detailedVersionString : detailedVersionString + "|" + userId;
        final Trace trace = getGartetorTracker().trace()
                .type("appopen")
                .action(storeId)
                .value(traceVal);
        getGartetorTracker().saveTrace(trace);
        // The timestamp is saved only after a trace is recorded, so skipped calls do not move the
        // one-hour window.
        settings.saveLastAppOpenTimestamp(currentTimestamp);
    }

    /**
     * Works in three stages based on stored timestamps. The first call creates the first-open
     * timestamp and records no trace. The next call at least an hour after the last open creates
     * the second timestamp and traces "open_2nd". Later calls trace "open" with the seconds since
     * the last open.
     */
    public void traceAppOpenDiffTime() {
        final SharedPrefManager settings = SharedPrefManager.shared();
        if (!settings.hasTheFirstAppOpenTimestamp()) {
            long timestamp = settings.createTheFirstAppOpenTimestamp();
            settings.saveLastAppOpenTimestamp(timestamp);
        } else if (!settings.hasThe2ndAppOpenTimestamp()) {
            final long currentTimestamp = System.currentTimeMillis();
            final long latestAppOpenTimestamp = settings.getLastAppOpenTimestamp();
            if (latestAppOpenTimestamp > 0) {
                long sessionLength = (currentTimestamp - latestAppOpenTimestamp) / 1000;
                if (sessionLength < 3600) {
                    return;
                }
            }
            // If the hour has not passed, the second timestamp is not created, so the next call
            // tries this branch again.
            long timestamp = settings.createThe2ndAppOpenTimestamp();
            settings.saveLastAppOpenTimestamp(timestamp);
            final Trace trace = getGartetorTracker().trace()
                    .type("App Use Frequency")
                    .action("open_2nd")
                    .value((int) ((timestamp - latestAppOpenTimestamp) / 1000));
            getGartetorTracker().saveTrace(trace);
        } else {
            final long latestAppOpenTimestamp = settings.getLastAppOpenTimestamp();
            final long currentTimestamp = System.currentTimeMillis();
            if (latestAppOpenTimestamp > 0) {
                long sessionLength = (currentTimestamp - latestAppOpenTimestamp) / 1000;
                if (sessionLength < 3600) {
                    return;
                }
            }
            // diff is in milliseconds; it is divided by 1000 for the trace, and the current time
            // then becomes the new last-open time.
            long diff = currentTimestamp - latestAppOpenTimestamp;
            final Trace trace = getGartetorTracker().trace()
                    .type("App Use Frequency")
                    .action("open")
                    .value((int) (diff / 1000));
            getGartetorTracker().saveTrace(trace);
            settings.saveLastAppOpenTimestamp(currentTimestamp);
        }
    }

}
