/*
 * Stand-in for the ECPay (AllPay) Android payment SDK (com.ecpay.tw.mobilesdk, not served by any
 * registry): the payment method of a request.
 */
package com.ecpay.tw.mobilesdk;

public enum PAYMENTTYPE {
    CREDIT
}
