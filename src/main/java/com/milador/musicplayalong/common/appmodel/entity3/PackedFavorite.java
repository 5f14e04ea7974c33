/*
 * Holds favorites as two lists: the JSON key "MusicScore" fills favoredProducts with ProductV3
 * items, and "Channel" fills favoredMedia with Media items. A missing key leaves its list null.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PackedFavorite {
    @SerializedName("MusicScore")
    private List<ProductV3> favoredProducts;
    @SerializedName("Channel")
    private List<Media> favoredMedia;

    public List<Media> getFavoredMedia() {
        return favoredMedia;
    }

    public void setFavoredMedia(List<Media> favoredMedia) {
        this.favoredMedia = favoredMedia;
    }

    public List<ProductV3> getFavoredProducts() {
        return favoredProducts;
    }

    public void setFavoredProducts(List<ProductV3> favoredProducts) {
        this.favoredProducts = favoredProducts;
    }
}
