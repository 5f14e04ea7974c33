/*
 * Stand-in for the GrowingIO SDK's AppState (not served by any registry): page names and the page
 * variables of the current page; no foreground activity or fragment is tracked.
 */
package com.growingio.android.sdk.collection;

import android.app.Activity;

import org.json.JSONObject;

public class AppState {
    private static final AppState INSTANCE = new AppState();

    private JSONObject pageVariables;

    public static AppState getInstance() {
        return INSTANCE;
    }

    public Activity getForegroundActivity() {
        return null;
    }

    public Object getForegroundFragment() {
        return null;
    }

    public String getPageName(Object page) {
        return page == null ? null : page.getClass().getSimpleName();
    }

    public JSONObject getPageVariables() {
        return pageVariables;
    }

    public void clearPageVariables() {
        pageVariables = null;
    }

    public String getPackageName() {
        Object context = EventCollector.getInstance().getContext();
        return context == null ? null : ((android.content.Context) context).getPackageName();
    }
}
