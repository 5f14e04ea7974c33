/*
 * Gson model of one score page; Gson fills the fields by reflection through the no-argument
 * constructor, and a missing Sort reads 0.
 */
package com.milador.musicplayalong.common.appmodel.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one MusicScore entry of a product's files: a page image of the score.
 */
public class MusicScoreVM {
    @SerializedName("ImgUrl")
    private String imgUrl;
    @SerializedName("Preview")
    private String preview;
    @SerializedName("Sort")
    private int sort;

    public MusicScoreVM() {
    }

}
