/*
 * Carries one city choice that Gson reads from CityCode, CityName and Selected. The selected flag
 * comes from the server rather than from local state, and there are no setters, so it cannot be
 * toggled here.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

/**
 * A city the dealer list can be filtered by.
 */
public class DealerCity {
    @SerializedName("CityCode")
    private String cityId;
    @SerializedName("CityName")
    private String cityName;
    @SerializedName("Selected")
    private boolean selected;

    public DealerCity() {
    }

    public String getCityId() {
        return cityId;
    }

    public String getCityName() {
        return cityName;
    }

    public boolean isSelected() {
        return selected;
    }

}
