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
    @SerializedName("package")
    private String packageValue;
    @SerializedName("timestamp")
    private String timestamp;
    @SerializedName("sign")
    private String sign;

    public WxPayCreditOrder() {
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getPrePayId() {
        return prePayId;
    }

    public void setPrePayId(String prePayId) {
        this.prePayId = prePayId;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public void setNoncestr(String noncestr) {
        this.noncestr = noncestr;
    }

    public String getPackageValue() {
        return packageValue;
    }

    public void setPackageValue(String packageValue) {
        this.packageValue = packageValue;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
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
