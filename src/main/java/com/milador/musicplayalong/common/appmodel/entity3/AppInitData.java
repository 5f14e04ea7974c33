/*
 * Holds the startup data that Gson reads from one JSON object. Each field maps a top-level key to
 * a typed model.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AppInitData {
    /**
     * Maps the "CheckDataLastUpdate" list onto ApiUpdateTime records, each an API id with its
     * update time.
     */
    @SerializedName("CheckDataLastUpdate")
    private List<ApiUpdateTime> apiUpdateTimeList;
    @SerializedName("AppVersion")
    private AppStore appStore;
    /**
     * The country name comes as a plain string under the "GetCountryNameByIP" key.
     */
    @SerializedName("GetCountryNameByIP")
    private String countryName;
    /**
     * The "Ring" object becomes the notification model.
     */
    @SerializedName("Ring")
    private GartetorNotification notification;

    public List<ApiUpdateTime> getApiUpdateTimeList() {
        return apiUpdateTimeList;
    }

    public void setApiUpdateTimeList(List<ApiUpdateTime> apiUpdateTimeList) {
        this.apiUpdateTimeList = apiUpdateTimeList;
    }

    public AppStore getAppStore() {
        return appStore;
    }

    public void setAppStore(AppStore appStore) {
        this.appStore = appStore;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public GartetorNotification getNotification() {
        return notification;
    }

    public void setNotification(GartetorNotification notification) {
        this.notification = notification;
    }

}
