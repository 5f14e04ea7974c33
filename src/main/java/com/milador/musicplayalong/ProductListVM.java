/*
 * A Product whose IDs come from its "ProductIDs" field, stored as one comma-separated string.
 */
package com.milador.musicplayalong;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ProductListVM extends Product {

    private final static String TAG = "ProductListVM";

    public ProductListVM(JSONObject productListJSON) {
        super(productListJSON);
    }

    @Override
    public List<String> getProductIDs() {
        String productIDs = getData("ProductIDs");
        // Splits on commas without trimming, so "p1,p2" gives ["p1", "p2"]; the Arrays.asList
        // result is fixed-size.
        List<String> list = Arrays.asList(productIDs.split(","));
        return list;
    }
}
