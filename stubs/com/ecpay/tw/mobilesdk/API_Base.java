/*
 * Stand-in for the ECPay (AllPay) Android payment SDK (com.ecpay.tw.mobilesdk, not served by any
 * registry): the answer of the payment service. There is no payment service here, so every answer
 * says that no payment was made (RtnCode 0).
 */
package com.ecpay.tw.mobilesdk;

import android.content.Context;

import com.google.gson.Gson;

public class API_Base {
    public int RtnCode;
    public String RtnMsg;
    public String MerchantID;
    public String MerchantTradeNo;
    public String TradeNo;

    /** The answer's fields as a JSON object, keyed by field name. */
    public String getJSON(Context context) {
        return new Gson().toJson(this);
    }
}
