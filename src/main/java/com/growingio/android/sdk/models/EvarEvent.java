/*
 * An "evar" event that places a caller-supplied JSONObject of variables under the "var" key of the
 * JSON from createBaseJson.
 */
package com.growingio.android.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class EvarEvent extends VPAEvent {
    private final JSONObject variables;

    public EvarEvent(final JSONObject vars, final long tm, final String identity) {
        super(tm, identity);
        variables = vars;
    }

    @Override
    public String getEventType() {
        return "evar";
    }

    @Override
    public JSONObject toJson() {
        final JSONObject eventJson = createBaseJson();
        try {
            eventJson.put("var", variables);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return eventJson;
    }

}
