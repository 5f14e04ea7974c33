/*
 * Carries one dealer entry that Gson reads from the server keys. Every value, including Distance
 * and FlagShip, is kept as the raw text the server sends, so callers format or compare it
 * themselves. The class offers only getters: it is filled by deserialisation through the
 * no-argument constructor. Dealer lists arrive wrapped in DealerDataSet.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

/**
 * A music dealer of the dealer list.
 */
public class Dealer {
    @SerializedName("ID")
    private String dealerId;
    @SerializedName("Name")
    private String name;
    @SerializedName("Address")
    private String address;
    @SerializedName("Tel")
    private String telphone;
    @SerializedName("Music")
    private String musicDescription;
    @SerializedName("Distance")
    private String distance;
    @SerializedName("FlagShip")
    private String flagShip;
    @SerializedName("Cover")
    private String cover;

    public Dealer() {
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getTelphone() {
        return telphone;
    }

    public String getMusicDescription() {
        return musicDescription;
    }

    public String getDistance() {
        return distance;
    }

    public String getFlagShip() {
        return flagShip;
    }

    public String getCover() {
        return cover;
    }

}
