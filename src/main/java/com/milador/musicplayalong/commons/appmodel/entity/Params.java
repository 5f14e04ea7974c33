/*
 * Gson model of one key and value pair, read from the JSON keys Key and Value.
 */
package com.milador.musicplayalong.commons.appmodel.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A key and the value that replaces it in a server message.
 */
public class Params {
    @SerializedName("Key")
    private String key;
    @SerializedName("Value")
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
