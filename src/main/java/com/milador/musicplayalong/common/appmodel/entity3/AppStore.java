/*
 * Gson model read from the init data; both values are null when their keys are absent, so a caller
 * comparing versions or opening the URL must allow for that.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

/**
 * The app-store entry of the app init data: the latest released version and where to get it.
 */
public class AppStore {
    @SerializedName("AppVersion")
    private String appVersion;
    @SerializedName("StoreUrl")
    private String storeUrl;

    public AppStore() {
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

}
