/*
 * Gson-mapped body of a redemption reply, with each field bound to its JSON key by
 * @SerializedName. Fields missing from the JSON keep their Java defaults, so the lists and
 * songPackage may be null, credit 0 and toReplace false.
 */
package com.milador.musicplayalong.redeem.api.entity;

import com.milador.musicplayalong.commons.appmodel.entity.Banner;
import com.milador.musicplayalong.commons.appmodel.entity.Params;
import com.milador.musicplayalong.commons.appmodel.entity.SongPackage;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RedeemVM {

    /**
     * Named values for the Type field, which is kept as a string and is not converted to a number.
     */
    public static final String TYPE_CREDIT = "1";
    public static final String TYPE_MUSIC = "2";

    /**
     * The public no-arg constructor lets Gson create the object before it fills the fields.
     */
    public RedeemVM() {
    }

    @SerializedName("Params")
    private List<Params> params;
    public List<Params> getParams() {
        return params;
    }
    public void setParams(List<Params> params) {
        this.params = params;
    }

    @SerializedName("ToReplace")
    private boolean toReplace;
    public boolean isToReplace() {
        return toReplace;
    }
    public void setToReplace(boolean toReplace) {
        this.toReplace = toReplace;
    }

    @SerializedName("Banner")
    private List<Banner> banners;
    public List<Banner> getBanners() {
        return banners;
    }
    public void setBanners(List<Banner> banners) {
        this.banners = banners;
    }

    @SerializedName("Credit")
    private int credit;
    public int getCredit() {
        return credit;
    }
    public void setCredit(int credit) {
        this.credit = credit;
    }

    @SerializedName("SongPackage")
    private SongPackage songPackage;
    public SongPackage getSongPackage() {
        return songPackage;
    }
    public void setSongPackage(SongPackage songPackage) {
        this.songPackage = songPackage;
    }

    @SerializedName("Type")
    private String type;
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
}
