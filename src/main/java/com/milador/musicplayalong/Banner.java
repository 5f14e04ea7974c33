/*
 * A plain bean whose fields stay null or 0 until set. The title has only a setter, and the int
 * link type is stored as given, with no check.
 */
package com.milador.musicplayalong;

/**
 * A banner of the store page: its image and the link a tap opens.
 */
public class Banner {
    private String mTitle;
    private int mLinkType;
    private String mLinkUrl;
    private String mImage;

    public void setTitle(String value) {
        mTitle = value;
    }

    public int getLinkType() {
        return mLinkType;
    }

    public void setLinkType(int value) {
        mLinkType = value;
    }

    public String getLinkUrl() {
        return mLinkUrl;
    }

    public void setLinkUrl(String value) {
        mLinkUrl = value;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String value) {
        mImage = value;
    }
}
