/*
 * Shows the AliPay credit order held by the shared AppModelManager and runs its payment. onResume
 * fills four text views from the current transaction's order. A tap on the pay button, once the
 * network check passes, registers a one-shot status-check listener on the AliPayTransaction and
 * then starts the third-party SDK. The SDK callback only reports early errors, by toast or dialog.
 * The final outcome arrives through the status listener: on "1" it records the bought credit
 * amount in SharedPrefManager and sends a local broadcast, otherwise it clears those values and
 * starts an order email. In both cases the activity then finishes.
 */
package com.milador.musicplayalong.credits;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.Utils;
import com.milador.musicplayalong.commons.ActionBarHelper;
import com.milador.musicplayalong.commons.AlertDialogUtils;
import com.milador.musicplayalong.commons.SharedPrefManager;
import com.milador.musicplayalong.commons.appmodel.AppModelManager;
import com.milador.musicplayalong.commons.appmodel.CreditTransaction;
import com.milador.musicplayalong.commons.appmodel.alipay.AliPayTransaction;
import com.milador.musicplayalong.common.appmodel.entity.PaymentResult;
import com.milador.musicplayalong.credits.api.entity.AliPayCreditOrder;
import com.milador.musicplayalong.credits.api.entity.AliPaymentResult;

/**
 * Holds no order state of its own; every read goes back to
 * AppModelManager.shared().getCreditTransaction(), so the order shown and the one paid for are
 * whatever that shared transaction holds at that moment.
 */
public class AliPayInfoActivity extends Activity {

    /**
     * Order detail views, filled in by toDisplayOrderInfo, which skips any that are null.
     */
    private TextView orderNoTextView;
    private TextView subjectTextView;
    private TextView descTextView;
    private TextView feeTextView;

    private Button payBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBarHelper.setupHomeUpTitleBar(this, getString(R.string.crd_payment_listitem_alipay_biao));

        setContentView(R.layout.alipay_info_layout);

        orderNoTextView = (TextView) findViewById(R.id.crd_alipay_order_no);
        subjectTextView = (TextView) findViewById(R.id.crd_alipay_prod_subject);
        descTextView = (TextView) findViewById(R.id.crd_alipay_prod_desc);

        feeTextView = (TextView) findViewById(R.id.crd_alipay_prod_fee);

        // The pay button is the layout's view with id android.R.id.button1.
        payBtn = (Button) findViewById(android.R.id.button1);
        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Payment only starts when Utils.checkNetwork returns true; otherwise the tap does
                // nothing in this class.
                if(Utils.checkNetwork(AliPayInfoActivity.this)) {
                    onPayClicked();
                }
            }
        });
    }

    /**
     * The order is read here rather than in onCreate, so the views are refreshed each time the
     * activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        AliPayCreditOrder creditOrder = null;

        AppModelManager aMgr = AppModelManager.shared();
        // If the shared manager does not exist yet, it is initialised with the application context
        // and fetched again; it can still be null, which the next check allows for.
        if(aMgr == null) {
            AppModelManager.initManager(getApplicationContext());
            aMgr = AppModelManager.shared();
        }

        // Only an AliPayCreditOrder is shown; a missing transaction or any other order type leaves
        // the views as the layout defines them.
        if(aMgr != null && aMgr.getCreditTransaction() != null
                && aMgr.getCreditTransaction().getOrder() instanceof AliPayCreditOrder) {

            creditOrder = (AliPayCreditOrder) aMgr.getCreditTransaction().getOrder();
        }

        if(creditOrder != null) {
            toDisplayOrderInfo(creditOrder);
        }
    }

    /**
     * Copies order number, subject, AliPay body and total fee into the views; a null order does
     * nothing.
     */
    private void toDisplayOrderInfo(AliPayCreditOrder order) {
        if(order != null) {

            if (orderNoTextView != null) {
                orderNoTextView.setText(order.getOrderNo());
            }
            if (subjectTextView != null) {
                subjectTextView.setText(order.getSubject());
            }
            if (descTextView != null) {
                descTextView.setText(order.getAliPayBody());
            }

            if (feeTextView != null) {
                feeTextView.setText(order.getTotalFee());
            }
        }
    }

    /**
     * Works only when the current credit transaction is an AliPayTransaction; with no manager or
     * another transaction type the tap has no effect.
     */
    private void onPayClicked() {

        final AliPayTransaction transaction;

        AppModelManager aMgr = AppModelManager.shared();
        if(aMgr != null) {

            if(aMgr.getCreditTransaction() instanceof AliPayTransaction) {
                transaction = (AliPayTransaction) aMgr.getCreditTransaction();

            } else {
                transaction = null;
            }

            if(transaction != null) {

                // This listener, not the SDK callback, decides the final success or failure and
                // always ends by finishing the activity.
                CreditTransaction.OrderEstablishStatusCheckListener statusCheckListener = new CreditTransaction.OrderEstablishStatusCheckListener() {
                    @Override
                    public void onStatusChecked(final String status) {

                        if(transaction != null) {
                            // Detaches itself first, so the transaction holds no reference back to
                            // this activity once a status has been delivered.
                            transaction.setOrderStatusCheckListener(null);
                        }

                        // The work is posted to the UI thread because it closes the progress view,
                        // shows toasts and finishes the activity.
                        AliPayInfoActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if(transaction != null) {
                                    transaction.closeWaittingProgress();
                                }

                                SharedPrefManager prefManager = SharedPrefManager.shared();

                                // Only the exact string "1" counts as success; any other value,
                                // including null, takes the failure branch.
                                if(TextUtils.equals(status, "1")) {
                                    AlertDialogUtils.showTextToast(AliPayInfoActivity.this,
                                            getString(R.string.global_msg_credit_purchase_transaction_done),
                                            Toast.LENGTH_SHORT);

                                    if(prefManager != null) {
                                        prefManager.setBuyProductByCashSuccess(true);

                                        if(AppModelManager.shared() != null &&
                                                AppModelManager.shared().getCreditTransaction() != null) {

                                            CreditTransaction trans = AppModelManager.shared().getCreditTransaction();

                                            // The IAP type code sets the stored amount: "A0001"
                                            // gives 1, "A0010" gives 10, "A0050" gives 50, and any
                                            // other code gives 0. These are the codes
                                            // BuyCreditsFragment assigns to its three buttons.
                                            String iapType = trans.getIapType();
                                            if (TextUtils.equals("A0001", iapType)) {
                                                prefManager.setBuyCreditAmount(1);

                                            } else if(TextUtils.equals("A0010", iapType)) {
                                                prefManager.setBuyCreditAmount(10);

                                            } else if(TextUtils.equals("A0050", iapType)) {
                                                prefManager.setBuyCreditAmount(50);

                                            } else {
                                                prefManager.setBuyCreditAmount(0);
                                            }
                                        }
                                    }

                                    // Sent through LocalBroadcastManager, so only receivers
                                    // registered with it in this app get the success notice.
                                    Intent intent = new Intent("com.milador.musicplayalong.RECEIVE_PURCHASE_CREDIT_SUCCESS");
                                    LocalBroadcastManager.getInstance(AliPayInfoActivity.this).sendBroadcast(intent);

                                } else {
                                    AlertDialogUtils.showTextToast(AliPayInfoActivity.this,
                                            getString(R.string.global_msg_credit_purchase_transaction_fail),
                                            Toast.LENGTH_SHORT);

                                    if(prefManager != null) {
                                        // Resetting the amount to 0 keeps
                                        // BuyCreditsFragment.onResume, which acts only when the
                                        // amount is above 0, from showing a purchase-success
                                        // dialog.
                                        prefManager.setBuyCreditAmount(0);
                                        prefManager.setBuyProductByCashSuccess(false);
                                    }

                                    if(transaction != null
                                            && transaction.getOrder() instanceof AliPayCreditOrder) {

                                        AliPayCreditOrder order = (AliPayCreditOrder) transaction.getOrder();
                                        // Starts an email with the order number, an empty second
                                        // value, the subject and the total fee, but only when the
                                        // order is an AliPayCreditOrder.
                                        transaction.startToSendEmail(AliPayInfoActivity.this,
                                                order.getOrderNo(), "",
                                                order.getSubject(), order.getTotalFee());
                                    }
                                }

                                AliPayInfoActivity.this.finish();
                            }
                        });
                    }
                };

                // Registered before the SDK call starts, so the listener is already attached when
                // the transaction checks the order status.
                transaction.setOrderStatusCheckListener(statusCheckListener);

                // Used as the OK handler of the unavailable-order dialogs. It clears the stored
                // amount, cancels the shared credit transaction and closes this screen so a new
                // order can be made.
                final View.OnClickListener reOrderHandler = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SharedPrefManager spMgr = SharedPrefManager.shared();
                        if(spMgr != null) {
                            spMgr.setBuyCreditAmount(0);
                        }

                        AppModelManager aMgr = AppModelManager.shared();
                        if(aMgr != null) {
                            aMgr.cancelCreditTransaction();
                        }

                        AliPayInfoActivity.this.finish();
                    }
                };

                transaction.startTransactionWith3rdSDK(AliPayInfoActivity.this, new CreditTransaction.On3rdSDKResultListener() {

                    @Override
                    public void onSDKFinish(PaymentResult result) {

                        // A null result or one of another type fails the instanceof test and gets
                        // the generic pay-fail toast.
                        if (!(result instanceof AliPaymentResult)) {
                            showMessageOnToast(getString(R.string.crd_alipay_msg_pay_fail),
                                    transaction);

                        } else {

                            // Status codes are checked in order: "-1001" shows the
                            // missing-arguments dialog, while "9000" and "8000" show nothing here
                            // and leave the outcome to statusCheckListener. Any other code shows
                            // the memo as a toast if it is non-empty, or the generic failure text
                            // if not, and both of those paths then show the unavailable-order
                            // dialog.
                            AliPaymentResult payResult = (AliPaymentResult) result;

                            // 判断 resultStatus 为“9000”则代表支付成功
                            if (TextUtils.equals("-1001",
                                    payResult.getResultStatus())) {

                                showMessageOnDialog(getString(R.string.crd_alipay_msg_missing_necessary_args),
                                        transaction);

                            } else if (TextUtils.equals("9000",
                                    payResult.getResultStatus())) {

                                // 订单状态由 statusCheckListener 处理

                            } else if (TextUtils.equals("8000",
                                    payResult.getResultStatus())) {

                                // 订单状态由 statusCheckListener 处理

                            } else if(!TextUtils.isEmpty(payResult.getMemo())) {

                                showMessageOnToast(payResult.getMemo(), transaction);

                                AlertDialogUtils.showSimpleMessageDialog(AliPayInfoActivity.this,
                                        getString(R.string.crd_alipay_msg_unavailable_order),
                                        getString(android.R.string.ok), reOrderHandler,
                                        false);

                            } else {  // 其他状况

                                // 判断resultStatus 为非"9000"则代表可能支付失败
                                showMessageOnToast(getString(R.string.crd_alipay_msg_pay_fail),
                                        transaction);

                                AlertDialogUtils.showSimpleMessageDialog(AliPayInfoActivity.this,
                                        getString(R.string.crd_alipay_msg_unavailable_order),
                                        getString(android.R.string.ok), reOrderHandler,
                                        false);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Posts to the UI thread, closes the transaction's progress view, then shows a message dialog
     * with an OK button and no click handler. The transaction must not be null.
     */
    private void showMessageOnDialog(final String message, final CreditTransaction transaction) {

        final String buttonText = getString(android.R.string.ok);

        AliPayInfoActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                transaction.closeWaittingProgress();

                AlertDialogUtils.showSimpleMessageDialog(AliPayInfoActivity.this,
                        message, buttonText, null, true);
            }
        });
    }

    /**
     * Same UI-thread posting as showMessageOnDialog, but shows a short toast instead of a dialog.
     */
    private void showMessageOnToast(final String message, final CreditTransaction transaction) {

        AliPayInfoActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                transaction.closeWaittingProgress();

                AlertDialogUtils.showTextToast(AliPayInfoActivity.this,
                        message, Toast.LENGTH_SHORT);
            }
        });
    }
}
