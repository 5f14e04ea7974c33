/*
 * Stand-in for the GrowingIO SDK's Configuration (not served by any registry): keeps the settings
 * that AnalyticManager gives it.
 */
package com.growingio.android.sdk.collection;

public class Configuration {
    boolean useId;
    boolean trackAllFragments;
    String channel;
    String zone;

    public Configuration useID() {
        useId = true;
        return this;
    }

    public Configuration setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public Configuration trackAllFragments() {
        trackAllFragments = true;
        return this;
    }

    public Configuration setZone(String zone) {
        this.zone = zone;
        return this;
    }
}
