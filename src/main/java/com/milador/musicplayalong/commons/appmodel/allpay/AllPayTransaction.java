/*
 * Drives an AllPay card purchase from order to payment answer for one screen. The server order
 * arrives through the TaskResultListener callbacks and is reposted to the main thread for the
 * order-created listener. startTransaction then builds an ECPay credit request from that order and
 * the stored card, and turns the answer into an AllpayPayment. The owning screen must forward
 * onResume, onStop and onDestoryOrDie, so that answers wait while it is stopped and running
 * requests are cancelled when it goes away.
 */
package com.milador.musicplayalong.commons.appmodel.allpay;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.ecpay.tw.mobilesdk.API_Base;
import com.ecpay.tw.mobilesdk.API_Credit;
import com.ecpay.tw.mobilesdk.BackgroundCredit;
import com.ecpay.tw.mobilesdk.BackgroundOTP;
import com.ecpay.tw.mobilesdk.ENVIRONMENT;
import com.ecpay.tw.mobilesdk.EcpayAsyncTask;
import com.ecpay.tw.mobilesdk.EcpayBackgroundTaskCompleted;
import com.ecpay.tw.mobilesdk.PAYMENTTYPE;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.common.appmodel.entity.AllPayBuyCredit;
import com.milador.musicplayalong.credits.api.entity.AllpayPayment;
import com.milador.musicplayalong.credits.api.entity.CreditCard;

/**
 * A purchase paid by card through AllPay (ECPay): the server creates the order (this object is
 * the listener of that task), the card is charged with startTransaction and, when the bank asks
 * for it, the OTP is checked with otpCodeVerify. A payment answer that comes while the screen is
 * stopped is handed over on onResume.
 */
public class AllPayTransaction implements TaskResultListener<AllPayBuyCredit> {

    public interface OnAllpayOrderCreatedListener {
        /** The created order, or null when the server created none. */
        void onAllpayOrderCreated(AllPayBuyCredit buyCredit);
    }

    public interface OnAllPayTransactionCompletedAdapter {
        /** The answer to the card payment, or null when there was none. */
        void onCompleted(AllpayPayment payment);
    }

    public interface OnAllPayOTPVerifyListener {
        /** The answer to the OTP check, or null when there was none. */
        void onVerified(AllpayPayment payment);
    }

    private final Context context;
    /**
     * Bound to the main looper, so every posted listener call runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String tokenId;
    private String iapType;
    private String productId;
    /**
     * The order being paid, set when the server order arrives and again by startTransaction.
     */
    private AllPayBuyCredit buyCredit;
    private CreditCard creditCard;
    /**
     * The last payment answer; the OTP check replaces it only with a non-null answer.
     */
    private AllpayPayment allpayPayment;

    private OnAllpayOrderCreatedListener orderCreatedListener;
    private OnAllPayTransactionCompletedAdapter completedAdapter;
    private OnAllPayOTPVerifyListener otpVerifyListener;

    /**
     * stopped holds back the card answer, and paymentPending records that one is waiting for
     * onResume.
     */
    private boolean stopped;
    private boolean paymentPending;
    /**
     * Running requests, kept so onDestoryOrDie can cancel them; each callback clears its own
     * field.
     */
    private EcpayAsyncTask<BackgroundCredit, API_Credit> orderTask;
    private EcpayAsyncTask<BackgroundOTP, API_Base> verifyTask;

    public AllPayTransaction(Context context, OnAllpayOrderCreatedListener listener) {
        this.context = context;
        this.orderCreatedListener = listener;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getIapType() {
        return iapType;
    }

    public void setIapType(String iapType) {
        this.iapType = iapType;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public AllPayBuyCredit getBuyCredit() {
        return buyCredit;
    }

    public void setBuyCredit(AllPayBuyCredit buyCredit) {
        this.buyCredit = buyCredit;
    }

    public CreditCard getCreditCard() {
        return creditCard;
    }

    public void setCreditCard(CreditCard creditCard) {
        this.creditCard = creditCard;
    }

    public AllpayPayment getAllpayPayment() {
        return allpayPayment;
    }

    public void setAllpayPayment(AllpayPayment allpayPayment) {
        this.allpayPayment = allpayPayment;
    }

    public void setOnAllpayOrderCreatedListener(OnAllpayOrderCreatedListener listener) {
        orderCreatedListener = listener;
    }

    public void setOnAllPayTransactionCompletedAdapter(OnAllPayTransactionCompletedAdapter adapter) {
        completedAdapter = adapter;
    }

    public void setOnAllPayOTPVerifyListener(OnAllPayOTPVerifyListener listener) {
        otpVerifyListener = listener;
    }

    @Override
    public void onCompleted(String taskId, final AllPayBuyCredit result) {
        // The order is stored on the calling thread at once, before the listener hears of it on
        // the main thread.
        buyCredit = result;
        notifyOrderCreated(result);
    }

    @Override
    public void onException(MusicPlayAlongTask<AllPayBuyCredit> task, MusicPlayAlongManager manager,
            Throwable exception) {
        // A failed order task reaches the listener as a null order, the same as a server that made
        // none.
        notifyOrderCreated(null);
    }

    private void notifyOrderCreated(final AllPayBuyCredit result) {
        // The result is captured now, but the listener is read when the Runnable runs, so a
        // listener set in between gets the call.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (orderCreatedListener != null) {
                    orderCreatedListener.onAllpayOrderCreated(result);
                }
            }
        });
    }

    private ENVIRONMENT environment() {
        // Debuggable builds pay against the ECPay stage environment and other builds against the
        // official one.
        return AppUtils.isDebuggable(context) ? ENVIRONMENT.STAGE : ENVIRONMENT.OFFICIAL;
    }

    private static AllpayPayment toPayment(API_Base result) {
        if (result == null) {
            return null;
        }
        AllpayPayment payment = new AllpayPayment();
        // String.valueOf gives the return code as text whatever its type.
        payment.setReturnCode(String.valueOf(result.RtnCode));
        payment.setReturnMessage(result.RtnMsg);
        payment.setMerchantTradeNo(result.MerchantTradeNo);
        payment.setTradeNo(result.TradeNo);
        // Only a card payment answer carries an OTP expiry; a plain API_Base answer leaves it
        // unset.
        if (result instanceof API_Credit) {
            payment.setOtpExpiredTime(((API_Credit) result).OtpExpiredTime);
        }
        return payment;
    }

    private static void dismiss(ProgressDialog progress) {
        // A dialog already dismissed or never shown is left alone, so every path can call this.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * Charges the card set on this transaction for the order. Must be called on the main thread.
     * The answer goes to the completed adapter (an answer of null without a card or order).
     */
    public void startTransaction(AllPayBuyCredit credit, final ProgressDialog progress) {
        // Without an order or a card no request is sent: the dialog closes and a null answer goes
        // through the same delivery as a real one, so it too waits while stopped.
        if (credit == null || creditCard == null) {
            dismiss(progress);
            allpayPayment = null;
            deliverPayment();
            return;
        }
        buyCredit = credit;
        // The amount falls back to 0 when the order has none, and the CVV is sent as its string
        // form.
        BackgroundCredit request = new BackgroundCredit(credit.getMerchantId(), credit.getAppCode(),
                credit.getMerchantTradeNo(), credit.getMerchantTradeDate(),
                credit.getTotalAmount() == null ? 0 : credit.getTotalAmount().intValue(),
                credit.getTradeDesc(), credit.getItemName(), PAYMENTTYPE.CREDIT, environment(),
                creditCard.getOwner(), creditCard.getOwnerPhoneNumber(), creditCard.getCardNumber(),
                creditCard.getVaildDate(), String.valueOf(creditCard.getCvv2()));
        // The callback clears orderTask before delivering, so onDestoryOrDie no longer sees a
        // finished request.
        orderTask = new EcpayAsyncTask<BackgroundCredit, API_Credit>(new EcpayBackgroundTaskCompleted() {
            @Override
            public void onEcpayBackgroundTaskCompleted(API_Base result) {
                orderTask = null;
                dismiss(progress);
                allpayPayment = toPayment(result);
                deliverPayment();
            }
        }, API_Credit.class);
        orderTask.execute(request);
    }

    private void deliverPayment() {
        // With no adapter the answer also waits until an onResume finds one set. Only the latest
        // answer is kept, since allpayPayment is overwritten.
        if (stopped || completedAdapter == null) {
            paymentPending = true;
            return;
        }
        paymentPending = false;
        completedAdapter.onCompleted(allpayPayment);
    }

    /**
     * Checks the OTP the user typed for the payment tradeNo. Must be called on the main thread.
     * The answer goes to the OTP verify listener.
     */
    public void otpCodeVerify(String otpCode, String tradeNo, AllPayBuyCredit credit, final ProgressDialog progress) {
        // Without an order the listener hears null at once and no request is sent.
        if (credit == null) {
            dismiss(progress);
            if (otpVerifyListener != null) {
                otpVerifyListener.onVerified(null);
            }
            return;
        }
        // The typed code is also written into the caller's order object.
        credit.setOtpCode(otpCode);
        BackgroundOTP request = new BackgroundOTP(credit.getMerchantId(), credit.getMerchantTradeNo(),
                tradeNo, otpCode, environment());
        verifyTask = new EcpayAsyncTask<BackgroundOTP, API_Base>(new EcpayBackgroundTaskCompleted() {
            @Override
            public void onEcpayBackgroundTaskCompleted(API_Base result) {
                verifyTask = null;
                dismiss(progress);
                AllpayPayment payment = toPayment(result);
                // A null answer keeps the previous payment and its trade numbers, but the listener
                // still gets the null.
                if (payment != null) {
                    allpayPayment = payment;
                }
                // Unlike the card answer, the OTP answer is not held back while the screen is
                // stopped.
                if (otpVerifyListener != null) {
                    otpVerifyListener.onVerified(payment);
                }
            }
        }, API_Base.class);
        verifyTask.execute(request);
    }

    public void onResume() {
        stopped = false;
        // Clearing stopped first lets deliverPayment pass its check; with nothing pending, nothing
        // is sent.
        if (paymentPending) {
            deliverPayment();
        }
    }

    public void onStop() {
        stopped = true;
    }

    /**
     * Cancels the payment or OTP request still running.
     */
    public void onDestoryOrDie() {
        // Only requests not yet finished are cancelled, and both fields are cleared either way.
        if (orderTask != null && orderTask.getStatus() != AsyncTask.Status.FINISHED) {
            orderTask.cancel(true);
        }
        orderTask = null;
        if (verifyTask != null && verifyTask.getStatus() != AsyncTask.Status.FINISHED) {
            verifyTask.cancel(true);
        }
        verifyTask = null;
    }
}
