/*
 * Stand-in for the ECPay (AllPay) Android payment SDK (com.ecpay.tw.mobilesdk, not served by any
 * registry): the callback that receives a background task's answer on the main thread.
 */
package com.ecpay.tw.mobilesdk;

public interface EcpayBackgroundTaskCompleted {
    void onEcpayBackgroundTaskCompleted(API_Base result);
}
