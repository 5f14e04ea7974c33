/*
 * Stand-in for the GrowingIO SDK's ThreadUtils (not served by any registry): posts to the main
 * thread.
 */
package com.growingio.android.sdk.utils;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ThreadUtils() {
    }

    public static void postOnUiThreadDelayed(Runnable task, long delayMs) {
        MAIN.postDelayed(task, delayMs);
    }
}
