/*
 * Gson model of the server's Alipay order reply. orderNo gives the order number to the CreditOrder
 * interface, and toJsonString writes the object back under the same key names.
 */
package com.milador.musicplayalong.common.appmodel.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * An order the server made for an Alipay payment: the order number and the signed order text for the Alipay SDK.
 */
public class AliPayCreditOrder implements CreditOrder {
    @SerializedName("OrderNo")
    private String orderNo;
    @SerializedName("AliPayBody")
    private String aliPayBody;

    public AliPayCreditOrder() {
    }

    @Override
    public String orderNo() {
        return orderNo;
    }

    @Override
    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
