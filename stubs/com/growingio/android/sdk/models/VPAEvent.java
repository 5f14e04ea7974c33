/*
 * Stand-in for the GrowingIO SDK's base event (not served by any registry): the time and identity
 * of an event, the JSON fields every event carries and the app state it reads pages from.
 */
package com.growingio.android.sdk.models;

import com.growingio.android.sdk.collection.AppState;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VPAEvent {
    private final long time;
    private final String identity;

    protected VPAEvent(long time, String identity) {
        this.time = time;
        this.identity = identity;
    }

    public abstract String getEventType();

    public abstract JSONObject toJson();

    public long getTime() {
        return time;
    }

    public String getPageName() {
        return getAppState().getPageName(getAppState().getForegroundActivity());
    }

    protected AppState getAppState() {
        return AppState.getInstance();
    }

    protected JSONObject createBaseJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("t", getEventType());
            json.put("tm", time);
            json.put("u", identity);
        } catch (JSONException ignored) {
        }
        return json;
    }

    protected void appendBaseFields(JSONObject json) throws JSONException {
        json.put("d", getAppState().getPackageName());
    }

    protected void appendExtraFields(JSONObject json) throws JSONException {
    }
}
