/*
 * Stand-in for the GrowingIO SDK's event collector (not served by any registry): holds the
 * application context that GrowingIO started with.
 */
package com.growingio.android.sdk.collection;

import android.content.Context;

public class EventCollector {
    private static final EventCollector INSTANCE = new EventCollector();

    Context context;

    public static EventCollector getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }
}
