/*
 * Buys credits, products or a VIP subscription by card through the ECPay mobile SDK, running two
 * steps that each block the caller until a result arrives. requestAnOrder asks the app's server
 * for an order, startTransactionWith3rdSDK sends that order plus the stored card to the SDK, and
 * validateOrderBy3rdSDK then submits the order's OTP code with the trade number returned by the
 * first payment. SDK results come back through onAllpayTaskCompleted, which parses them into the
 * shared paymentResult field that both blocking methods return once their 25-second wait ends.
 */
package com.milador.musicplayalong.credit;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.apiwork.payment.AllPaymentWork;
import com.milador.musicplayalong.common.appmodel.entity.AllPayBuyCredit;
import com.milador.musicplayalong.common.appmodel.entity.AllpayPayment;
import com.milador.musicplayalong.common.appmodel.entity.CreditCard;
import com.milador.musicplayalong.common.appmodel.entity.CreditOrder;
import com.milador.musicplayalong.common.appmodel.entity.PaymentResult;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.ecpay.tw.mobilesdk.API_Base;
import com.ecpay.tw.mobilesdk.API_Credit;
import com.ecpay.tw.mobilesdk.BackgroundCredit;
import com.ecpay.tw.mobilesdk.BackgroundOTP;
import com.ecpay.tw.mobilesdk.ENVIRONMENT;
import com.ecpay.tw.mobilesdk.EcpayAsyncTask;
import com.ecpay.tw.mobilesdk.EcpayBackgroundTaskCompleted;
import com.ecpay.tw.mobilesdk.PAYMENTTYPE;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class AllPayTransaction extends CreditTransaction {

    /**
     * Must be set before startTransactionWith3rdSDK, otherwise no SDK call is made.
     */
    private CreditCard creditCard;
    /**
     * Written by the SDK callback and by validateOrderBy3rdSDK, and read by both blocking methods
     * after they wait, so it can still hold an earlier result.
     */
    private AllpayPayment paymentResult;
    private EcpayAsyncTask<BackgroundCredit, API_Credit> orderTask;
    private EcpayAsyncTask<BackgroundOTP, API_Base> verifyTask;

    public AllPayTransaction(Context context) {
        super(context);
    }

    public CreditCard getCreditCard() {
        return creditCard;
    }

    public void setCreditCard(CreditCard creditCard) {
        this.creditCard = creditCard;
    }

    /**
     * A null result clears paymentResult. If reading or parsing the JSON throws, the exception is
     * only logged and paymentResult keeps its earlier value. Only a non-null API_Credit result has
     * its OTP expiry time copied onto the parsed payment, so an API_Base from OTP verification
     * leaves that field as Gson set it.
     */
    public void onAllpayTaskCompleted(API_Base result) {
        if (result == null) {
            paymentResult = null;
            return;
        }
        try {
            Type type = new TypeToken<AllpayPayment>(){}.getType();
            String json = result.getJSON(getContext().getApplicationContext());
            Gson gson = new Gson();
            paymentResult = gson.fromJson(json, type);
        } catch (Exception ex) {
            Log.e("AllPayTransHelper", "The exception is onAllpayBackgroundTaskCompleted :" + ex);
        } finally {
            if (result instanceof API_Credit && paymentResult != null) {
                API_Credit apiCredit = (API_Credit)result;
                paymentResult.setOtpExpiredTime(apiCredit.OtpExpiredTime);
            }
        }
    }

    @Override
    public CreditOrder requestAnOrder() throws MusicPlayAlongAPIException {
        MiladorAPIExecutor orderExecutor = null;
        final String targetId = getTargetId();
        final AllPaymentWork work = new AllPaymentWork();
        if (!TextUtils.isEmpty(getIapType())) {
            work.setIapId(getIapType());
            if (!TextUtils.isEmpty(targetId)) {
                orderExecutor = ExecutorUtils.apiExecutor(getContext().getApplicationContext(),
                        R.string.api_allpay_buy_credit_2_friend);
                work.setTargetId(targetId);
            }
            else {
                orderExecutor = ExecutorUtils.apiExecutor(getContext().getApplicationContext(),
                        R.string.api_allpay_buy_credit);
            }
        }
        else if (!TextUtils.isEmpty(getProductId())) {
            work.setProductId(getProductId());
            if (!TextUtils.isEmpty(targetId)) {
                orderExecutor = ExecutorUtils.apiExecutor(getContext().getApplicationContext(),
                        R.string.api_allpay_buy_product_2_friend);
                work.setTargetId(targetId);
            }
            else {
                orderExecutor = ExecutorUtils.apiExecutor(getContext().getApplicationContext(),
                        R.string.api_allpay_buy_product);
            }
        }
        else if (!TextUtils.isEmpty(getVipSubscriptionNo())){
            work.setUserVIPId(getVipSubscriptionNo());
            orderExecutor = ExecutorUtils.apiExecutor(getContext().getApplicationContext(),
                    R.string.api_allpay_buy_user_vip);
        }
        if (orderExecutor != null) {
            orderExecutor.setExecutionHandler(work);
            AllPayBuyCredit allPayBuyCredit = null;
            try {
                allPayBuyCredit = (AllPayBuyCredit) orderExecutor.execute();
            } catch (Exception ex) {
                throw new MusicPlayAlongAPIException(ex);
            }
            return allPayBuyCredit;
        }
        return null;
    }

    @Override
    public PaymentResult startTransactionWith3rdSDK(Activity activity, CreditOrder order) {
        AllPayBuyCredit allPayBuyCredit = (AllPayBuyCredit)order;

        if (allPayBuyCredit != null && getCreditCard() != null) {
            final EcpayBackgroundTaskCompleted listener = (EcpayBackgroundTaskCompleted)activity;
            // Debuggable builds pay against the SDK's STAGE environment; all other builds use
            // OFFICIAL.
            final boolean isDebug = AppUtils.isDebuggable(getContext().getApplicationContext());
            final CreditCard creditCard = getCreditCard();
            // A null total amount is sent as 0, and intValue() drops any fraction, so an amount of
            // 150.7 would be sent as 150.
            final BackgroundCredit backgroundCredit = new BackgroundCredit(allPayBuyCredit.getMerchantId() /* MerchantID */,
                    allPayBuyCredit.getAppCode() /* 我們的 Server 端 App Code */,
                    allPayBuyCredit.getMerchantTradeNo() /* Order Number */,
                    allPayBuyCredit.getMerchantTradeDate() /* Order Creation Date */,
                    allPayBuyCredit.getTotalAmount()==null?0:allPayBuyCredit.getTotalAmount().intValue() /* Amount */,
                    allPayBuyCredit.getTradeDesc() /* Transaction description */,
                    allPayBuyCredit.getItemName() /* Item Name */,
                    PAYMENTTYPE.CREDIT /* payment type */,
                    isDebug? ENVIRONMENT.STAGE : ENVIRONMENT.OFFICIAL /* Stage : Payment Stage mode; Official : Payment Official Mode */,
                    creditCard.getOwner() /* Credit Holder's Name */,
                    creditCard.getOwnerPhoneNumber() /* Credit Holder's Phone No */,
                    creditCard.getCardNumber() /* Credit Card No */,
                    creditCard.getVaildDate() /* Credit Expired */,
                    String.valueOf(creditCard.getCvv2()) /* CVV2 */);
            // The AsyncTask is created and started on the UI thread, as Android requires, while
            // this method's own thread waits below.
            activity.runOnUiThread(new Runnable(){


                @Override
                public void run() {
                    orderTask = new EcpayAsyncTask<BackgroundCredit, API_Credit>(listener, API_Credit.class);
                    orderTask.execute(backgroundCredit);
                }
            });
            // The wait is skipped if the thread is already interrupted. Otherwise the thread
            // blocks for up to 25 seconds on this object's monitor, and an interruption is printed
            // and swallowed, clearing the flag. Whatever paymentResult holds afterwards is
            // returned, so a timeout can yield null or a stale value.
            if (!Thread.currentThread().isInterrupted()) {
                synchronized (this) {
                    try {
                        this.wait(25000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return paymentResult;
    }

    @Override
    public PaymentResult validateOrderBy3rdSDK(Activity activity, CreditOrder order, PaymentResult paymentData) {
        AllPayBuyCredit allPayBuyCredit = (AllPayBuyCredit)order;
        AllpayPayment allpayPayment = (AllpayPayment)paymentData;

        // Verification runs only when the order carries an OTP code and the earlier payment has a
        // trade number. If either is missing, the current paymentResult is returned without
        // calling the SDK.
        if (allPayBuyCredit != null && !TextUtils.isEmpty(allPayBuyCredit.getOtpCode()) && allpayPayment != null && !TextUtils.isEmpty(allpayPayment.getTradeNo())) {
            final EcpayBackgroundTaskCompleted listener = (EcpayBackgroundTaskCompleted)activity;
            final boolean isDebug = AppUtils.isDebuggable(getContext().getApplicationContext());
            final BackgroundOTP backgroundOTP = new BackgroundOTP(allPayBuyCredit.getMerchantId(), /* MerchantID */
                    allPayBuyCredit.getMerchantTradeNo(), /* Order Number */
                    allpayPayment.getTradeNo(), /* Payment Response Transaction ID */
                    allPayBuyCredit.getOtpCode(), /* OTP Code */
                    isDebug? ENVIRONMENT.STAGE : ENVIRONMENT.OFFICIAL);
            // Seeding paymentResult with the incoming payment means the caller gets it back if
            // nothing replaces it before the wait ends. If the callback receives null, it clears
            // this value instead.
            paymentResult = allpayPayment;
            activity.runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    verifyTask = new EcpayAsyncTask<BackgroundOTP, API_Base>(listener, API_Base.class);
                    verifyTask.execute(backgroundOTP);
                }
            });

            // This wait follows the same rules as in startTransactionWith3rdSDK: it is skipped if
            // the thread is already interrupted and is limited to 25 seconds.
            if (!Thread.currentThread().isInterrupted()) {
                synchronized (this) {
                    try {
                        this.wait(25000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return paymentResult;
    }

    /**
     * Cancels, with interruption, each SDK task that is neither finished nor already cancelled,
     * and drops its reference. Finished or previously cancelled tasks stay referenced, and the
     * waiting caller is not woken here.
     */
    public void onDestoryOrDie() {
        if (orderTask != null && orderTask.getStatus() != AsyncTask.Status.FINISHED && !orderTask.isCancelled()) {
            orderTask.cancel(true);
            orderTask = null;
        }
        if (verifyTask != null && verifyTask.getStatus() != AsyncTask.Status.FINISHED && !verifyTask.isCancelled()) {
            verifyTask.cancel(true);
            verifyTask = null;
        }
    }
}
