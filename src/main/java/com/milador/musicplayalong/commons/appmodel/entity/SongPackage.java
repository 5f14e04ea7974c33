/*
 * Gson model whose product list is read from the JSON key Products and stays null when that key is
 * absent.
 */
package com.milador.musicplayalong.commons.appmodel.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The songs a redeemed code gave.
 */
public class SongPackage {
    @SerializedName("Products")
    private List<Product> products;

    public List<Product> getProducts() {
        return products;
    }
}
