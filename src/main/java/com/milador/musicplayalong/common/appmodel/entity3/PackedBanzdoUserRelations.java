/*
 * Groups three lists of GartetorUser from one JSON object: "Friend" fills myFriends, "Pending"
 * fills comfirmmingList and "Recommand" fills recommendList. Gson leaves a list null when its key
 * is missing, so callers get null rather than an empty list.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PackedBanzdoUserRelations {

    @SerializedName("Friend")
    private List<GartetorUser> myFriends;
    @SerializedName("Pending")
    private List<GartetorUser> comfirmmingList;
    @SerializedName("Recommand")
    private List<GartetorUser> recommendList;

    public List<GartetorUser> getComfirmmingList() {
        return comfirmmingList;
    }

    public void setComfirmmingList(List<GartetorUser> comfirmmingList) {
        this.comfirmmingList = comfirmmingList;
    }

    public List<GartetorUser> getMyFriends() {
        return myFriends;
    }

    public void setMyFriends(List<GartetorUser> myFriends) {
        this.myFriends = myFriends;
    }

    public List<GartetorUser> getRecommendList() {
        return recommendList;
    }

    public void setRecommendList(List<GartetorUser> recommendList) {
        this.recommendList = recommendList;
    }
}
