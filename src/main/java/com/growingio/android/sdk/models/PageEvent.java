/*
 * Records a page view with its orientation, title, referrer and a weak reference to the activity
 * or fragment shown, then serializes it as a "page" event. The activity constructor reads these
 * values directly. The fragment constructors delegate to it and then swap the reference for the
 * fragment. The referrer-only constructor takes the foreground fragment or activity from the app
 * state. toJson looks up the page name from the referenced object at serialization time and
 * consumes the pending page variables.
 */
package com.growingio.android.sdk.models;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import com.growingio.android.sdk.utils.LogUtil;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class PageEvent extends VPAEvent {
    private String title;
    private long timestamp;
    /**
     * Weak, so a queued event does not keep the activity or fragment alive. Once it is collected,
     * get returns null and getPageName receives null.
     */
    WeakReference<Object> contextRef;

    public String getTitle() {
        return title;
    }

    private String referrer;

    private String orientation = "PORTRAIT";

    public PageEvent(final Activity activity, final String referrer, final long tm, final String identity) {
        super(tm, identity);
        // Every orientation other than portrait, including undefined, is reported as "LANDSCAPE".
        orientation = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "PORTRAIT" : "LANDSCAPE";
        if (!TextUtils.isEmpty(activity.getTitle())) {
            title = activity.getTitle().toString();
        }
        this.timestamp = tm;
        this.referrer = referrer;
        this.contextRef = new WeakReference(activity);
    }

    public PageEvent(final String referrer, final long tm, final String identity) {
        super(tm, identity);

        this.timestamp = tm;
        this.referrer = referrer;

        // A foreground fragment is preferred over the activity as page context. If neither exists,
        // contextRef stays null.
        Object context = getAppState().getForegroundFragment();
        if (context == null) {
            context = getAppState().getForegroundActivity();
        }
        if (context != null) {
            this.contextRef = new WeakReference(context);
        }

        // Without a foreground activity, orientation keeps its "PORTRAIT" default and title stays
        // null.
        Activity mainActivity = getAppState().getForegroundActivity();
        if (mainActivity != null) {
            orientation = mainActivity.getResources().getConfiguration().orientation == Configuration
                    .ORIENTATION_PORTRAIT ? "PORTRAIT" : "LANDSCAPE";
            if (!TextUtils.isEmpty(mainActivity.getTitle())) {
                title = mainActivity.getTitle().toString();
            }
        }
    }

    public String getReferrer() {
        return referrer;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PageEvent(final Fragment fragment, final String referrer, final long tm, final String identity) {
        this(fragment.getActivity(), referrer, tm, identity);
        // Replaces the activity reference set by the delegated constructor, so the page name comes
        // from the fragment while orientation and title still come from its activity.
        this.contextRef = new WeakReference(fragment);
    }

    public PageEvent(final android.support.v4.app.Fragment fragment, final String referrer, final long tm, final String identity) {
        this(fragment.getActivity(), referrer, tm, identity);
        this.contextRef = new WeakReference(fragment);
    }

    @Override
    public String getEventType() {
        return "page";
    }

    @Override
    public JSONObject toJson() {
        final JSONObject eventJson = createBaseJson();
        try {
            final String path = getAppState().getPageName(contextRef == null ? null : contextRef.get());
            if (!TextUtils.isEmpty(path)) {
                eventJson.put("pg", path);
            }
            final JSONObject var = getAppState().getPageVariables();
            // Variables are cleared right after being read, so only the first page event
            // serialized afterwards carries them, and a second toJson call on the same event omits
            // "var".
            getAppState().clearPageVariables();
            if (var != null && var.length() > 0) {
                eventJson.put("var", var);
            }

            appendBaseFields(eventJson);

            appendExtraFields(eventJson);

            // Written after appendBaseFields and appendExtraFields, so it replaces any "tm" they
            // may have put.
            eventJson.put("tm", timestamp);
            if (!TextUtils.isEmpty(referrer)) {
                eventJson.put("rp", referrer);
            }
            eventJson.put("o", orientation);
            // A null title removes the "tl" key instead of writing null.
            eventJson.put("tl", title);
        } catch (JSONException e) {
            LogUtil.d("GIO.VPAEvent", "generate page event error", e);
        }
        return eventJson;
    }

}
