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

    public String getResultStatus() {
        return resultStatus;
    }

    public void setResultStatus(String resultStatus) {
        this.resultStatus = resultStatus;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    @Override
    public boolean status() {
        return "9000".equals(resultStatus);
    }

    @Override
    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
