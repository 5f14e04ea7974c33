/*
 * Stand-in for the ECPay (AllPay) Android payment SDK (com.ecpay.tw.mobilesdk, not served by any
 * registry): the answer to a credit card payment request, with the seconds the OTP stays valid
 * (0 here: no OTP is ever sent).
 */
package com.ecpay.tw.mobilesdk;

public class API_Credit extends API_Base {
    public int OtpExpiredTime;
}
