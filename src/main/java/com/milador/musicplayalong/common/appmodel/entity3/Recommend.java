/*
 * Gson fills this read-only object from one recommendation in a product detail response, matching
 * each field to its JSON key.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

/**
 * A product recommended beside a product's detail.
 */
public class Recommend {
    @SerializedName("ProductID")
    private String productID;
    @SerializedName("Title")
    private String title;
    /**
     * The JSON key is Cover but the value is the URL of the cover image.
     */
    @SerializedName("Cover")
    private String coverImageURL;

    public Recommend() {
    }

    public String getProductID() {
        return productID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCoverImageURL() {
        return coverImageURL;
    }

}
