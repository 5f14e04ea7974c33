/*
 * A "pvar" event that ties a JSONObject of variables to an existing PageEvent. It takes its time
 * from that page and writes the page's name and time as "p" and "ptm".
 */
package com.growingio.android.sdk.models;

import org.json.JSONObject;

public class PageVariableEvent extends VPAEvent {
    private PageEvent page;
    private JSONObject variables;

    /**
     * page must be non-null, because page.getTime() is called before the field is assigned.
     */
    public PageVariableEvent(final PageEvent page, final JSONObject vars, final String identity) {
        super(page.getTime(), identity);
        this.page = page;
        this.variables = vars;
    }

    @Override
    public JSONObject toJson() {
        final JSONObject eventJson = createBaseJson();
        try {
            if (page != null) {
                eventJson.put("p", page.getPageName());
            }
            eventJson.put("ptm", page.getTime());
            eventJson.put("var", variables);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return eventJson;
    }

    @Override
    public String getEventType() {
        return "pvar";
    }

}
