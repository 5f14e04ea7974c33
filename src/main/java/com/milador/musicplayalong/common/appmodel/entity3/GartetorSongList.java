/*
 * Holds a titled song list read by Gson, with a count and the products it contains.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GartetorSongList {
    @SerializedName("Title")
    private String songListTitle;
    /**
     * The count comes from the "Count" key and is stored apart from productList, so it is not
     * worked out from the list's size.
     */
    @SerializedName("Count")
    private int total;
    @SerializedName("Products")
    private List<ProductV3> productList;

    public String getSongListTitle() {
        return songListTitle;
    }

    public void setSongListTitle(String songListTitle) {
        this.songListTitle = songListTitle;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<ProductV3> getProductList() {
        return productList;
    }

    public void setProductList(List<ProductV3> productList) {
        this.productList = productList;
    }

}
