/*
 * Gson fills this read-only object from one entry of a redeem history response; all three values,
 * the date included, stay strings exactly as the server sends them.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

/**
 * One redeemed code of the user's redeem history.
 */
public class RedeemHistory {
    @SerializedName("Title")
    private String title;
    @SerializedName("SubTitle")
    private String subTitle;
    @SerializedName("RedeemDate")
    private String redeemDate;

    public RedeemHistory() {
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getRedeemDate() {
        return redeemDate;
    }

}
