/*
 * Adds two readers of the same JSON record to Product: the description by its key, and the score
 * preview URLs from an array.
 */
package com.milador.musicplayalong;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The product as the store's product and package pages show it: the product record plus its
 * description and the preview images of its music score.
 */
public class ShowProduct extends Product {

    public ShowProduct(JSONObject data) {
        super(data);
    }

    public String getDescription() {
        return getData("Description");
    }

    /**
     * The score preview image URLs, in page order; empty when the record has none.
     */
    public List<String> getMusicScore() {
        List<String> images = new ArrayList<String>();
        try {
            // A missing "MusicScore" key, a non-array value or a bad element throws JSONException,
            // which is printed and ends the loop. The URLs read before that are kept, so a missing
            // key gives an empty list.
            JSONArray array = mData.getJSONArray("MusicScore");
            for (int i = 0; i < array.length(); i++) {
                images.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return images;
    }
}
