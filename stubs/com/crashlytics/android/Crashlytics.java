/*
 * Stand-in for Crashlytics (com.crashlytics.android, not served by any registry): there is no
 * crash report service here; log lines go to the Android log and the user keys are kept for the
 * process.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static String userIdentifier;
    private static String userName;
    private static String userEmail;

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }
}
