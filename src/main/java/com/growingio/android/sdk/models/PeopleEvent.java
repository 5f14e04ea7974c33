/*
 * An EvarEvent with the same "var" JSON layout, reported under event type "ppl".
 */
package com.growingio.android.sdk.models;

import org.json.JSONObject;

public class PeopleEvent extends EvarEvent {

    public PeopleEvent(JSONObject var, long tm, String identity) {
        super(var, tm, identity);
    }

    @Override
    public String getEventType() {
        return "ppl";
    }

}
