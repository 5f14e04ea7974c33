/*
 * Gson model of the server's ECPay order, with the merchant and trade data exposed read-only
 * through getters. Only the OTP code can change after parsing. orderNo maps the CreditOrder
 * interface onto MerchantTradeNo, and toJsonString writes every field under the server's key
 * names.
 */
package com.milador.musicplayalong.common.appmodel.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * An order the server made for an AllPay (ECPay) credit-card payment, with the merchant data the ECPay SDK needs; the OTP code is added when the user enters it.
 */
public class AllPayBuyCredit implements CreditOrder {
    @SerializedName("MerchantID")
    private String merchantId;
    @SerializedName("AppCode")
    private String appCode;
    @SerializedName("MerchantTradeNo")
    private String merchantTradeNo;
    @SerializedName("MerchantTradeDate")
    private String merchantTradeDate;
    /**
     * This is an Integer rather than an int, so a missing TotalAmount stays null instead of 0; a
     * caller unboxing it must check for null first.
     */
    @SerializedName("TotalAmount")
    private Integer totalAmount;
    @SerializedName("TradeDesc")
    private String tradeDesc;
    @SerializedName("ItemName")
    private String itemName;
    /**
     * Null until setOtpCode is called; after that, toJsonString includes it alongside the order
     * fields.
     */
    @SerializedName("OtpCode")
    private String otpCode;

    public AllPayBuyCredit() {
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getAppCode() {
        return appCode;
    }

    public String getMerchantTradeNo() {
        return merchantTradeNo;
    }

    public String getMerchantTradeDate() {
        return merchantTradeDate;
    }

    public Integer getTotalAmount() {
        return totalAmount;
    }

    public String getTradeDesc() {
        return tradeDesc;
    }

    public String getItemName() {
        return itemName;
    }

    public String getOtpCode() {
        return otpCode;
    }

    public void setOtpCode(String otpCode) {
        this.otpCode = otpCode;
    }

    @Override
    public String orderNo() {
        return merchantTradeNo;
    }

    @Override
    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
