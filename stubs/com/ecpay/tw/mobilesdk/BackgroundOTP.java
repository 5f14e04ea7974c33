/*
 * Stand-in for the ECPay (AllPay) Android payment SDK (com.ecpay.tw.mobilesdk, not served by any
 * registry): a request to confirm a card payment with the OTP code the card holder received.
 */
package com.ecpay.tw.mobilesdk;

public class BackgroundOTP {
    final String merchantId;
    final String merchantTradeNo;
    final String tradeNo;
    final String otpCode;
    final ENVIRONMENT environment;

    public BackgroundOTP(String merchantId, String merchantTradeNo, String tradeNo, String otpCode,
                         ENVIRONMENT environment) {
        this.merchantId = merchantId;
        this.merchantTradeNo = merchantTradeNo;
        this.tradeNo = tradeNo;
        this.otpCode = otpCode;
        this.environment = environment;
    }
}
