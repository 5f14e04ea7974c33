/*
 * Holds recommended products read from JSON; Gson fills the list from the Product key, and the
 * list stays null when that key is absent.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductRecommend {

    @SerializedName("Product")
    private List<ProductV3> recommendProducts;

    public List<ProductV3> getRecommendProducts() {
        return recommendProducts;
    }

    public void setRecommendProducts(List<ProductV3> recommendProducts) {
        this.recommendProducts = recommendProducts;
    }
}
