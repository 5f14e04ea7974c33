/*
 * Gson model of a banner entry from the server, with each field read from the JSON key named in
 * its annotation.
 */
package com.milador.musicplayalong.commons.appmodel.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A banner shown after a redeem: its image and the link a tap opens.
 */
public class Banner {
    /**
     * The title is filled from JSON but has no getter.
     */
    @SerializedName("Title")
    private String title;
    @SerializedName("Image")
    private String image;
    @SerializedName("LinkType")
    private int linkType;
    @SerializedName("LinkUrl")
    private String linkUrl;

    public String getImage() {
        return image;
    }

    public int getLinkType() {
        return linkType;
    }

    public String getLinkUrl() {
        return linkUrl;
    }
}
