/*
 * Stand-in for the GrowingIO SDK's LogUtil (not served by any registry): logs through android.util.Log.
 */
package com.growingio.android.sdk.utils;

import android.util.Log;

public final class LogUtil {
    private LogUtil() {
    }

    public static void d(String tag, String message, Throwable error) {
        Log.d(tag, message, error);
    }
}
