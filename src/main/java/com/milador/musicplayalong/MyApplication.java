/*
 * Sets up process-wide services when the app process starts: crash reporting, the image loader and
 * its caches, and the app model, file, preference and analytics managers. It then records app-open
 * timestamps and reports the time since the previous open as an analytics event. The analytics
 * tracker is not built in onCreate; it is created on the first getDefaultTracker call and shared
 * through that synchronized getter. In onCreate, SharedPrefManager and AnalyticManager must be
 * initialized before their shared() instances are fetched.
 */
package com.milador.musicplayalong;

import android.app.Application;
import android.graphics.Bitmap;

import com.milador.musicplayalong.commons.AnalyticManager;
import com.milador.musicplayalong.commons.SharedPrefManager;
import com.milador.musicplayalong.commons.appmodel.AppModelManager;
import com.milador.musicplayalong.commons.file.AsyncFileManager;
import com.milador.lib.utility.AppUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Crash reports are posted as JSON over HTTP, and each one carries the contents of the named
 * shared-preferences file.
 */
@ReportsCrashes(
        formUri = "http://api.crashreports.example/api/ErrorCatch/AndroidAdd",
        reportType = HttpSender.Type.JSON,
        additionalSharedPreferences = "com.milador.musicplayalong.SharedPreferencesFile"
)
public class MyApplication extends Application {
    /**
     * 45 minutes in seconds, the unit of setLocalDispatchPeriod. Non-debuggable builds pass it
     * unchanged.
     */
    private static final int DISPATCH_PERIOD = 45 * 60;

    /**
     * Null until the first getDefaultTracker call, then reused for the life of the process.
     */
    private Tracker defaultTracker;

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialized first, so a crash in any of the later setup steps can still be captured and
        // reported.
        ACRA.init(this);

        // Images are downsampled by powers of two when decoded, kept in full 32-bit colour, and
        // cached on disk unless a caller overrides these defaults.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheOnDisk(true)
                .build();

        // The memory cache holds weak references within 4 MB. The disk cache lives in the app
        // cache folder, capped at 100 MB and 200 files, and names files by the MD5 of the image
        // URI. Requests run first-in-first-out on 5 threads, and only one size of each image is
        // kept in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new WeakMemoryCache())
                .memoryCacheSize(4 * 1024 * 1024)
                .diskCache(new UnlimitedDiskCache(AppUtils.getAppCacheFolderFile(getApplicationContext())))
                .diskCacheSize(100 * 1024 * 1024)
                .diskCacheFileCount(200)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .defaultDisplayImageOptions(defaultOptions)
                .threadPoolSize(5)
                .writeDebugLogs()
                .build();
        // The loader must be initialized before any display call elsewhere in the app.
        ImageLoader.getInstance().init(config);

        AppModelManager.initManager(getApplicationContext());
        AsyncFileManager.init(getApplicationContext());

        SharedPrefManager.init(getApplicationContext());

        AnalyticManager.init(this);

        SharedPrefManager sharedPrefMgr = SharedPrefManager.shared();
        AnalyticManager analyticMgr = AnalyticManager.shared();

        long firstAppOpenTimestamp, secondAppOpenTimestamp, lastAppOpenTimestamp, newTime, timeDiff;

        // Exactly one of three branches runs on each launch. The first launch stores the
        // first-open time and reuses it as the last-open time. The second launch stores a
        // second-open time and reports the gap as "open_2nd". Later launches report the gap as
        // "open". Each branch leaves the last-open time set to this launch, so the next gap is
        // measured from here.
        if (!sharedPrefMgr.hasFirstAppOpenTimestamp()) {
            firstAppOpenTimestamp = sharedPrefMgr.saveFirstAppOpenTimestamp();
            sharedPrefMgr.saveLastAppOpenTimestamp(firstAppOpenTimestamp);
        } else if (!sharedPrefMgr.has2ndAppOpenTimestamp()) {
            secondAppOpenTimestamp = sharedPrefMgr.save2ndAppOpenTimestamp();
            lastAppOpenTimestamp = sharedPrefMgr.getLastAppOpenTimestamp();
            // The gap is in milliseconds; dividing by 1000 reports seconds, so 90,000 ms becomes
            // 90. The int cast holds gaps of up to about 68 years.
            timeDiff = secondAppOpenTimestamp - lastAppOpenTimestamp;
            sharedPrefMgr.saveLastAppOpenTimestamp(secondAppOpenTimestamp);

            analyticMgr.sendEventWithGA("App Use Frequency", "open_2nd", "", (int)(timeDiff / 1000));
        } else {
            lastAppOpenTimestamp = sharedPrefMgr.getLastAppOpenTimestamp();
            // Here the current time is read directly, because no first or second-open value is
            // being saved.
            newTime = System.currentTimeMillis();
            timeDiff = newTime - lastAppOpenTimestamp;

            analyticMgr.sendEventWithGA("App Use Frequency", "open", "", (int)(timeDiff / 1000));
            sharedPrefMgr.saveLastAppOpenTimestamp(newTime);
        }
    }

    /**
     * Debuggable builds send queued hits every 5 seconds. Other builds switch dry-run off
     * explicitly and send every DISPATCH_PERIOD seconds (2700). The tracker is configured from the
     * global_tracker XML resource and also reports uncaught exceptions.
     */
    private Tracker initDefaultTracker() {
        boolean isDebugging = AppUtils.isDebuggable(this);

        if (isDebugging) {
            // Dispatch every 5 seconds while debugging.
            GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(5);
        } else {
            // Enable dispatching every DISPATCH_PERIOD seconds.
            GoogleAnalytics.getInstance(this).setDryRun(false);
            GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(DISPATCH_PERIOD);
        }

        defaultTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        defaultTracker.enableExceptionReporting(true);

        return defaultTracker;
    }

    /**
     * Synchronized so that callers racing on first use create only one tracker.
     */
    synchronized public Tracker getDefaultTracker() {
        if (defaultTracker == null) {
            initDefaultTracker();
        }
        return defaultTracker;
    }
}
