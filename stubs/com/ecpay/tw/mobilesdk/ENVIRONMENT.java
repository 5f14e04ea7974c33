/*
 * Stand-in for the ECPay (AllPay) Android payment SDK (com.ecpay.tw.mobilesdk, not served by any
 * registry): the payment environment a request goes to.
 */
package com.ecpay.tw.mobilesdk;

public enum ENVIRONMENT {
    STAGE,
    OFFICIAL
}
