/*
 * Describes a device logged in to the account, with its name, login date and token, as read from
 * JSON. The date arrives as a string and is turned into a Date on first request. Static helpers
 * convert whole arrays to and from JSON.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.content.Context;
import android.text.TextUtils;

import com.milador.musicplayalong.common.util.GartetorUtils;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class LogedInDevice {
    @SerializedName("DeviceName")
    private String name;
    @SerializedName("Date")
    private String logedInDateString;
    private Date logedInDate;
    @SerializedName("TokenID")
    private String tokenId;

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public LogedInDevice() {
        super();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogedInDateString() {
        return logedInDateString;
    }

    public void setLogedInDateString(String logedInDateString) {
        this.logedInDateString = logedInDateString;
    }

    /**
     * Parses the date only when there is no cached value, the string is non-empty and ctx is
     * non-null; otherwise it returns whatever is cached, which may be null. Once a date is cached,
     * a later setLogedInDateString does not change the returned date.
     */
    public Date getLogedInDate(Context ctx) {
        if (logedInDate == null && !TextUtils.isEmpty(logedInDateString) && ctx != null) {
            logedInDate = new Date(GartetorUtils.dateConvertToDateTimeLong(ctx, logedInDateString));
        }

        return logedInDate;
    }

    /**
     * A null or empty string returns null rather than an empty array.
     */
    public static final LogedInDevice[] readFromJsonData(String jsonString) {
        if (!TextUtils.isEmpty(jsonString)) {
            return new GsonBuilder().create().fromJson(jsonString, LogedInDevice[].class);
        }

        return null;
    }

    /**
     * A null array gives "[{}]", a one-element array. Reading it back yields one device whose
     * fields are all null, not zero devices.
     */
    public static final String convertToJsonData(LogedInDevice[] devices) {
        if (devices != null) {
            return new GsonBuilder().create().toJson(devices);
        }

        return "[{}]";
    }
}
