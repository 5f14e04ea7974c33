/*
 * Stand-in for the GrowingIO SDK's entry point (not served by any registry): it starts with the
 * application and its Configuration, and records the fragments tracked with it. It sends nothing.
 */
package com.growingio.android.sdk.collection;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class GrowingIO {
    private static GrowingIO instance;

    private final Configuration configuration;
    private final List<Object> trackedFragments = new ArrayList<>();

    private GrowingIO(Configuration configuration) {
        this.configuration = configuration;
    }

    public static synchronized GrowingIO startWithConfiguration(Application application, Configuration configuration) {
        if (instance == null) {
            instance = new GrowingIO(configuration);
            EventCollector.getInstance().context = application;
        }
        return instance;
    }

    public static synchronized GrowingIO getInstance() {
        return instance;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void trackFragment(Activity activity, android.support.v4.app.Fragment fragment) {
        trackedFragments.add(fragment);
    }

    public void trackFragment(Activity activity, android.app.Fragment fragment) {
        trackedFragments.add(fragment);
    }

    public List<Object> getTrackedFragments() {
        return trackedFragments;
    }
}
