/*
 * Holds the answer to a card payment or an OTP check, parsed from the JSON keys RtnCode, RtnMsg,
 * MerchantTradeNo, TradeNo and OtpExpiredTime. It reports success to the PaymentResult contract
 * and can serialise itself back to the same keys.
 */
package com.milador.musicplayalong.credits.api.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.milador.musicplayalong.common.appmodel.entity.PaymentResult;

/**
 * The answer of AllPay (ECPay) to a card payment or an OTP check. Return code "1" is a payment made; "3" asks for the OTP the bank sent.
 */
public class AllpayPayment implements PaymentResult {
    @SerializedName("RtnCode")
    private String returnCode;
    @SerializedName("RtnMsg")
    private String returnMessage;
    @SerializedName("MerchantTradeNo")
    private String merchantTradeNo;
    @SerializedName("TradeNo")
    private String tradeNo;
    /**
     * Stored as an int, so an answer without this key leaves 0.
     */
    @SerializedName("OtpExpiredTime")
    private int otpExpiredTime;

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public String getReturnMessage() {
        return returnMessage;
    }

    public void setReturnMessage(String returnMessage) {
        this.returnMessage = returnMessage;
    }

    /**
     * There is no getter, but toJsonString still writes this field.
     */
    public void setMerchantTradeNo(String merchantTradeNo) {
        this.merchantTradeNo = merchantTradeNo;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public void setOtpExpiredTime(int otpExpiredTime) {
        this.otpExpiredTime = otpExpiredTime;
    }

    @Override
    public boolean status() {
        // Only code "1" returns true. Code "3", any other code and null all give false, so callers
        // must read getReturnCode to tell the OTP request apart from a failure.
        return "1".equals(returnCode);
    }

    @Override
    public String toJsonString() {
        // Gson writes every field, including merchantTradeNo and otpExpiredTime, which have no
        // getters.
        return new Gson().toJson(this);
    }

}
