/*
 * Carries a user's product summary read from JSON: a favorite count, an owned-product count and
 * the playlists as an unparsed JSON string. Two more values, a downloaded-product count and a
 * parsed playlist list, sit beside them with plain accessors and no JSON key of their own.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PackedMyProductsInfo {

    /**
     * Kept as raw JSON text; nothing in this class parses it, so playlistList is set separately
     * and the two can disagree.
     */
    @SerializedName("PlayListJson")
    String playlistsJsonString;
    @SerializedName("FavoriteProduct")
    private int favoriteProductCount;
    @SerializedName("OwnProduct")
    private int purchasedProductCount;
    /**
     * These two fields carry no SerializedName, so any Gson mapping for them falls back to their
     * field names; the class itself changes them only through setters.
     */
    private int myDownloadedProductCount;
    private List<Playlist> playlistList;

    public int getPurchasedProductCount() {
        return purchasedProductCount;
    }

    public void setPurchasedProductCount(int purchasedProductCount) {
        this.purchasedProductCount = purchasedProductCount;
    }

    public int getFavoriteProductCount() {
        return favoriteProductCount;
    }

    public void setFavoriteProductCount(int favoriteProductCount) {
        this.favoriteProductCount = favoriteProductCount;
    }

    public String getPlaylistsJsonString() {
        return playlistsJsonString;
    }

    public void setPlaylistsJsonString(String playlistsJsonString) {
        this.playlistsJsonString = playlistsJsonString;
    }

    public int getMyDownloadedProductCount() {
        return myDownloadedProductCount;
    }

    public void setMyDownloadedProductCount(int myDownloadedProductCount) {
        this.myDownloadedProductCount = myDownloadedProductCount;
    }

    public List<Playlist> getPlaylistList() {
        return playlistList;
    }

    public void setPlaylistList(List<Playlist> playlistList) {
        this.playlistList = playlistList;
    }
}
