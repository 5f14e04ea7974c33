/*
 * Gson model of what the Alipay SDK reports after a payment, read and written under the SDK's own
 * key names.
 */
package com.milador.musicplayalong.common.appmodel.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * The result the Alipay SDK reported (resultStatus 9000 is paid).
 */
public class AliPaymentResult implements PaymentResult {
    @SerializedName("resultStatus")
    private String resultStatus;
    @SerializedName("result")
    private String result;
    @SerializedName("memo")
    private String memo;

    public AliPaymentResult() {
    }

    @Override
    public boolean status() {
        // The code is compared as text, so null or any other string counts as not paid.
        return "9000".equals(resultStatus);
    }

    @Override
    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
