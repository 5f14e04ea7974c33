/*
 * Gson model of the version check reply. The server sends its flags as strings, and the two
 * boolean methods turn them into checks against "1".
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the version check: whether this version should or must be upgraded, with the message to show.
 */
public class AppVersion {
    @SerializedName("NeedUpgrade")
    private String needUpgrade;
    @SerializedName("ForceUpgrade")
    private String forceUpgrade;
    @SerializedName("Message")
    private String message;
    @SerializedName("LatestVersion")
    private String latestVersion;

    public AppVersion() {
    }

    public String getMessage() {
        return message;
    }

    /**
     * The server sends "1" when a newer version is available.
     */
    public boolean needToUpgrade() {
        // Any other value, null included (such as "0" or "true"), means no upgrade.
        return "1".equals(needUpgrade);
    }

    /**
     * The server sends "1" when this version may no longer be used.
     */
    public boolean forceToUpgrade() {
        return "1".equals(forceUpgrade);
    }
}
