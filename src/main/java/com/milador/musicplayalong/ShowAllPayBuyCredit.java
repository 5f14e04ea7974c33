/*
 * Wraps the JSON order of an AllPay purchase without reading it; toString gives its JSON text, or
 * "null" when no object was passed.
 */
package com.milador.musicplayalong;

import org.json.JSONObject;

/**
 * The order an AllPay purchase request returns, kept as the server sent it.
 */
public class ShowAllPayBuyCredit {
    private final JSONObject mData;

    public ShowAllPayBuyCredit(JSONObject data) {
        mData = data;
    }

    @Override
    public String toString() {
        return String.valueOf(mData);
    }
}
