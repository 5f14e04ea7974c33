package com.milador.musicplayalong.commons.appmodel.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A banner shown after a redeem: its image and the link a tap opens.
 */
public class Banner {
    @SerializedName("Title")
    private String title;
    @SerializedName("Image")
    private String image;
    @SerializedName("LinkType")
    private int linkType;
    @SerializedName("LinkUrl")
    private String linkUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getLinkType() {
        return linkType;
    }

    public void setLinkType(int linkType) {
        this.linkType = linkType;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }
}
