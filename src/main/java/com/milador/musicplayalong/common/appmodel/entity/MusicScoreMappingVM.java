/*
 * Pairs an instrument id with its image and sort position, read by Gson from the JSON keys InsID,
 * InsImage and Sort; ProductFiles holds a list of these.
 */
package com.milador.musicplayalong.common.appmodel.entity;

import com.google.gson.annotations.SerializedName;

public class MusicScoreMappingVM {
    @SerializedName("InsID")
    private String insID;
    @SerializedName("InsImage")
    private String insImage;
    /**
     * Left at 0 when the Sort key is absent.
     */
    @SerializedName("Sort")
    private int sort;

    public String getInsID() {
        return insID;
    }

    public void setInsID(String insID) {
        this.insID = insID;
    }

    public String getInsImage() {
        return insImage;
    }

    public void setInsImage(String insImage) {
        this.insImage = insImage;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
