/*
 * Carries one credit history entry that Gson reads from the keys Title, SubTitle, TransDate and
 * Credit. The transaction time is kept as the server's text and is never parsed into a date here.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the user's credit history.
 */
public class CreditHistory {
    @SerializedName("Title")
    private String title;
    @SerializedName("SubTitle")
    private String subTitle;
    @SerializedName("TransDate")
    private String transactionDateTime;
    @SerializedName("Credit")
    private int credit;

    public CreditHistory() {
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTransactionDateTime() {
        return transactionDateTime;
    }

}
