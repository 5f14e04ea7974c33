/*
 * Carries an AliPay payment outcome parsed from the JSON keys resultStatus, memo and result. It
 * reports success to the PaymentResult contract and serialises itself back under the same keys.
 */
package com.milador.musicplayalong.credits.api.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.milador.musicplayalong.common.appmodel.entity.PaymentResult;

/**
 * What the AliPay payment reports: result status "9000" is a payment made, "8000" one still being processed.
 */
public class AliPaymentResult implements PaymentResult {
    @SerializedName("resultStatus")
    private String resultStatus;
    @SerializedName("memo")
    private String memo;
    @SerializedName("result")
    private String result;

    public String getResultStatus() {
        return resultStatus;
    }

    public void setResultStatus(String resultStatus) {
        this.resultStatus = resultStatus;
    }

    public String getMemo() {
        return memo;
    }

    @Override
    public boolean status() {
        // Both codes return true, so a payment still being processed counts as success here.
        // Comparing on the literal gives false for a null status rather than throwing.
        return "9000".equals(resultStatus) || "8000".equals(resultStatus);
    }

    @Override
    public String toJsonString() {
        return new Gson().toJson(this);
    }

}
