/*
 * Gson model of the server's WeChat Pay order, with one getter per PayReq field. orderNo serves
 * the CreditOrder interface, and toJsonString writes the object back under the server's key names.
 */
package com.milador.musicplayalong.common.appmodel.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * An order the server made for a WeChat Pay payment: the fields the WeChat SDK's PayReq needs.
 */
public class WxPayCreditOrder implements CreditOrder {
    @SerializedName("OrderNo")
    private String orderNo;
    @SerializedName("partnerid")
    private String partnerId;
    @SerializedName("prepayid")
    private String prePayId;
    @SerializedName("noncestr")
    private String noncestr;
    /**
     * The JSON key "package" is a Java keyword, so the field needs another name, and
     * SerializedName maps it.
     */
    @SerializedName("package")
    private String packageValue;
    /**
     * Kept as text, exactly as the server sends it.
     */
    @SerializedName("timestamp")
    private String timestamp;
    @SerializedName("sign")
    private String sign;

    public WxPayCreditOrder() {
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getPrePayId() {
        return prePayId;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getPackageValue() {
        return packageValue;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSign() {
        return sign;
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
