/*
 * Gson model of an ECPay SDK result, used both for payment results and for OTP checks. status and
 * isOtpVaild apply the same test to RtnCode, and toJsonString writes the fields back under the
 * SDK's key names.
 */
package com.milador.musicplayalong.common.appmodel.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * The result of an AllPay (ECPay) card or OTP step as the ECPay SDK returns it (RtnCode 1 is success).
 */
public class AllpayPayment implements PaymentResult {
    @SerializedName("RtnCode")
    private String returnCode;
    @SerializedName("RtnMsg")
    private String returnMessage;
    @SerializedName("TradeNo")
    private String tradeNo;
    /**
     * Being a primitive, it reads 0 when the reply lacks OtpExpiredTime; it has a setter but no
     * getter here.
     */
    @SerializedName("OtpExpiredTime")
    private int otpExpiredTime;

    public AllpayPayment() {
    }

    public String getReturnCode() {
        return returnCode;
    }

    public String getReturnMessage() {
        return returnMessage;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public void setOtpExpiredTime(int otpExpiredTime) {
        this.otpExpiredTime = otpExpiredTime;
    }

    @Override
    public boolean status() {
        // RtnCode is compared as text, so null, "0" or any other value gives false.
        return "1".equals(returnCode);
    }

    /**
     * For the result of an OTP check: the code was accepted.
     */
    public boolean isOtpVaild() {
        return status();
    }

    @Override
    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
