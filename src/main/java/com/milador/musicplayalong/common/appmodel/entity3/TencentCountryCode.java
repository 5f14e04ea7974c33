/*
 * Gson reads and writes this object under the ID and Name keys; both fields carry Expose, so both
 * stay in the JSON even when Gson handles only exposed fields.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A country calling code for phone sign-in.
 */
public class TencentCountryCode {
    @SerializedName("ID")
    @Expose
    private String id;
    @SerializedName("Name")
    @Expose
    private String name;

    public TencentCountryCode() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
