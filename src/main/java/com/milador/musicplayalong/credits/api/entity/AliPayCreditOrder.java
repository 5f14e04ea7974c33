/*
 * Holds an AliPay order that Gson parses from the server's JSON, mapping the capitalised keys onto
 * fields. It fulfils CreditOrder with its order number and serialises itself back under the same
 * keys.
 */
package com.milador.musicplayalong.credits.api.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.milador.musicplayalong.common.appmodel.entity.CreditOrder;

/**
 * The AliPay order the server creates for a credit or product purchase, with the text the payment page shows.
 */
public class AliPayCreditOrder implements CreditOrder {
    @SerializedName("OrderNo")
    private String orderNo;
    @SerializedName("Subject")
    private String subject;
    @SerializedName("Body")
    private String aliPayBody;
    @SerializedName("TotalFee")
    private String totalFee;

    public String getOrderNo() {
        return orderNo;
    }

    public String getSubject() {
        return subject;
    }

    public String getAliPayBody() {
        return aliPayBody;
    }

    public String getTotalFee() {
        return totalFee;
    }

    /**
     * Returns the same value as getOrderNo, for callers that use the interface.
     */
    @Override
    public String orderNo() {
        return orderNo;
    }

    @Override
    public String toJsonString() {
        // A new Gson on each call writes every field under its SerializedName key.
        return new Gson().toJson(this);
    }

}
