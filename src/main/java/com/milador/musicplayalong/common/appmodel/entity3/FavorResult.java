/*
 * Wraps the list of favourite products that Gson reads from the "MusicScore" key into ProductV3
 * objects.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FavorResult {
    @SerializedName("MusicScore")
    private List<ProductV3> products;

    public List<ProductV3> getProducts() {
        return products;
    }

    public void setProducts(List<ProductV3> products) {
        this.products = products;
    }

}
