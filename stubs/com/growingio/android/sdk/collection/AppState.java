/*
 * Stand-in for the GrowingIO SDK's AppState (not served by any registry): the foreground activity
 * and fragment, page names and the page variables of the current page.
 */
package com.growingio.android.sdk.collection;

import android.app.Activity;

import org.json.JSONObject;

public class AppState {
    private static final AppState INSTANCE = new AppState();

    private Activity foregroundActivity;
    private Object foregroundFragment;
    private JSONObject pageVariables;

    public static AppState getInstance() {
        return INSTANCE;
    }

    public Activity getForegroundActivity() {
        return foregroundActivity;
    }

    public void setForegroundActivity(Activity activity) {
        foregroundActivity = activity;
    }

    public Object getForegroundFragment() {
        return foregroundFragment;
    }

    public void setForegroundFragment(Object fragment) {
        foregroundFragment = fragment;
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
