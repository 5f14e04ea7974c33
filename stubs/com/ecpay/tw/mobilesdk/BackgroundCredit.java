/*
 * Stand-in for the ECPay (AllPay) Android payment SDK (com.ecpay.tw.mobilesdk, not served by any
 * registry): a credit card payment request.
 */
package com.ecpay.tw.mobilesdk;

public class BackgroundCredit {
    final String merchantId;
    final String appCode;
    final String merchantTradeNo;
    final String merchantTradeDate;
    final int totalAmount;
    final String tradeDesc;
    final String itemName;
    final PAYMENTTYPE paymentType;
    final ENVIRONMENT environment;
    final String cardHolder;
    final String phoneNumber;
    final String cardNumber;
    final String cardValidDate;
    final String cvv2;

    public BackgroundCredit(String merchantId, String appCode, String merchantTradeNo, String merchantTradeDate,
                            int totalAmount, String tradeDesc, String itemName, PAYMENTTYPE paymentType,
                            ENVIRONMENT environment, String cardHolder, String phoneNumber, String cardNumber,
                            String cardValidDate, String cvv2) {
        this.merchantId = merchantId;
        this.appCode = appCode;
        this.merchantTradeNo = merchantTradeNo;
        this.merchantTradeDate = merchantTradeDate;
        this.totalAmount = totalAmount;
        this.tradeDesc = tradeDesc;
        this.itemName = itemName;
        this.paymentType = paymentType;
        this.environment = environment;
        this.cardHolder = cardHolder;
        this.phoneNumber = phoneNumber;
        this.cardNumber = cardNumber;
        this.cardValidDate = cardValidDate;
        this.cvv2 = cvv2;
    }
}
