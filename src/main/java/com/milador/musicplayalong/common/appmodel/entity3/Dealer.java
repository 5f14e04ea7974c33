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

    public String getDealerId() {
        return dealerId;
    }

    public void setDealerId(String dealerId) {
        this.dealerId = dealerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTelphone() {
        return telphone;
    }

    public void setTelphone(String telphone) {
        this.telphone = telphone;
    }

    public String getMusicDescription() {
        return musicDescription;
    }

    public void setMusicDescription(String musicDescription) {
        this.musicDescription = musicDescription;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getFlagShip() {
        return flagShip;
    }

    public void setFlagShip(String flagShip) {
        this.flagShip = flagShip;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

}
