/*
 * Stand-in for the GrowingIO SDK's entry point (not served by any registry): it starts with the
 * application and its Configuration; tracking a fragment does nothing. It sends nothing.
 */
package com.growingio.android.sdk.collection;

import android.app.Activity;
import android.app.Application;

public class GrowingIO {
    private static GrowingIO instance;

    private GrowingIO() {
    }

    public static synchronized GrowingIO startWithConfiguration(Application application, Configuration configuration) {
        if (instance == null) {
            instance = new GrowingIO();
            EventCollector.getInstance().context = application;
        }
        return instance;
    }

    public static synchronized GrowingIO getInstance() {
        return instance;
    }

    public void trackFragment(Activity activity, android.support.v4.app.Fragment fragment) {
    }

    public void trackFragment(Activity activity, android.app.Fragment fragment) {
    }
}
