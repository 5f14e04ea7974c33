/*
 * Stand-in for the ECPay (AllPay) Android payment SDK (com.ecpay.tw.mobilesdk, not served by any
 * registry): runs a payment or OTP request in the background and hands the answer to the listener
 * on the main thread. No payment service is reachable from here, so the answer always refuses the
 * request: RtnCode 0, no trade number, nothing charged.
 */
package com.ecpay.tw.mobilesdk;

import android.os.AsyncTask;

public class EcpayAsyncTask<P, R extends API_Base> extends AsyncTask<P, Void, R> {
    private final EcpayBackgroundTaskCompleted listener;
    private final Class<R> resultClass;

    public EcpayAsyncTask(EcpayBackgroundTaskCompleted listener, Class<R> resultClass) {
        this.listener = listener;
        this.resultClass = resultClass;
    }

    @Override
    protected R doInBackground(P... requests) {
        R result;
        try {
            result = resultClass.newInstance();
        } catch (Exception e) {
            return null;
        }
        P request = requests != null && requests.length > 0 ? requests[0] : null;
        if (request instanceof BackgroundCredit) {
            result.MerchantID = ((BackgroundCredit) request).merchantId;
            result.MerchantTradeNo = ((BackgroundCredit) request).merchantTradeNo;
        } else if (request instanceof BackgroundOTP) {
            result.MerchantID = ((BackgroundOTP) request).merchantId;
            result.MerchantTradeNo = ((BackgroundOTP) request).merchantTradeNo;
        }
        result.RtnCode = 0;
        result.RtnMsg = "Payment service unavailable: no payment was made";
        return result;
    }

    @Override
    protected void onPostExecute(R result) {
        if (listener != null) {
            listener.onEcpayBackgroundTaskCompleted(result);
        }
    }
}
