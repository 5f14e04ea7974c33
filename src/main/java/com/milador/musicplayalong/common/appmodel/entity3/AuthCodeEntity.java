/*
 * Gson model holding a single Code string, which is null if the reply lacks it; with no setter, it
 * is only read.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the forgot-password code check: the code that authorises the password reset.
 */
public class AuthCodeEntity {
    @SerializedName("Code")
    private String code;

    public AuthCodeEntity() {
    }

    public String getCode() {
        return code;
    }

}
