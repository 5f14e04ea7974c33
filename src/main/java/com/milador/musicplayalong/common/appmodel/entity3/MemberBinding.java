/*
 * Describes one login method linked to a member: its type, account and two status flags kept as
 * strings. Package-level helpers convert arrays of these to and from JSON with Gson.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class MemberBinding {
    /**
     * Binding uses "1" for yes and "9" for no, and Using uses "1" and "0". The fields are strings,
     * so they must be compared with these constants as strings.
     */
    public static final String BINDING_YES = "1";
    public static final String BINDING_NO = "9";
    public static final String USING_IN_USE = "1";
    public static final String USING_NOT_IN_USE = "0";

    @SerializedName("LoginType")
    private String loginType;
    @SerializedName("Account")
    private String account;
    @SerializedName("Binding")
    private String binding;
    @SerializedName("Using")
    private String using;

    public String getLoginType() {
        return loginType;
    }

    public String getAccount() {
        return account;
    }

    public String getBinding() {
        return binding;
    }

    public String getUsing() {
        return using;
    }

    /**
     * Returns null for a null or empty string. Otherwise Gson parses a JSON array of bindings.
     */
    static MemberBinding[] readFromJsonData(String jsonDataAsString) {
        if (!TextUtils.isEmpty(jsonDataAsString)) {
            return new GsonBuilder().create().fromJson(jsonDataAsString, MemberBinding[].class);
        }

        return null;
    }

    /**
     * A null array gives "[{}]", which reads back as one binding with every field null.
     */
    static String convertToJsonData(MemberBinding[] dataSource) {
        if (dataSource != null) {
            return new GsonBuilder().create().toJson(dataSource);
        }

        return "[{}]";
    }
}
