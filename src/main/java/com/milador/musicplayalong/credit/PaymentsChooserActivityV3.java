/*
 * Lets the user pick how to pay for a stored purchase and starts that payment. On creation it
 * registers two listeners with the shared CreditTransactionManager and asks the manager for the
 * transaction. The data listener keeps the found status and reveals the buttons that status
 * allows. Once a payment path is chosen, the event listener opens the next screen or reports the
 * failure. A press does nothing until the status has arrived, and only one order request runs at a
 * time; a failure clears it so another button can be tried.
 */
package com.milador.musicplayalong.credit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.MiladorActivity;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.CreditTransactionManager;
import com.milador.musicplayalong.common.appmodel.entity.CreditOrder;
import com.milador.musicplayalong.common.appmodel.entity.CreditTransactionStatus;
import com.milador.musicplayalong.common.appmodel.entity.PaymentResult;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.wxapi.WXPayEntryActivity;
import com.growingio.android.sdk.agent.VdsAgent;

/**
 * Payment method chooser for the transaction stored under "extra_trans_id". The credit card asks
 * the server for an AllPay order and, once the order is stored with the transaction, opens
 * CreditCardInputActivity, which pays it through the ECPay SDK. WeChat Pay, offered for a product
 * or a VIP subscription (the purchases WxPayTransaction makes orders for), does the same with a
 * WeChat order and WXPayEntryActivity, which hands it to the WeChat app. A product can also be
 * paid with credits: the USE_GOLD_COIN broadcast asks the product's screen to redeem it by credit.
 */
public class PaymentsChooserActivityV3 extends MiladorActivity {

    /**
     * Read from the intent, and -1 when the extra is missing.
     */
    private int transactionId;

    /**
     * Set once, by the first matching transaction found; while it is null every button press is
     * ignored.
     */
    private CreditTransactionStatus status;

    /**
     * The transaction whose order is being requested; while it is non-null, further button presses
     * are ignored until the order fails.
     */
    private CreditTransaction transaction;

    private CreditTransactionManager.OnTransactionDataListener transDataObserver = new CreditTransactionManager.OnTransactionDataListener() {
        @Override
        public void onTransactionFound(CreditTransaction found) {
            // Later reports are ignored once a status is kept, as are reports for other
            // transaction IDs.
            if (status != null || found == null || found.getStatus() == null
                    || found.getStatus().getTransactionId() != transactionId) {
                return;
            }
            closeProgress();
            status = found.getStatus();
            // WeChat Pay needs a product or a VIP subscription, while paying with credits needs a
            // product.
            if (!TextUtils.isEmpty(status.getProductId()) || !TextUtils.isEmpty(status.getVipSubscriptionNo())) {
                findViewById(R.id.crd_payment_wxpay).setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(status.getProductId())) {
                findViewById(R.id.crd_payment_credits).setVisibility(View.VISIBLE);
            }
        }
    };

    private CreditTransactionManager.OnCreditTransactionEventListener<CreditTransaction, CreditOrder, PaymentResult> creditTransHandler
            = new CreditTransactionManager.OnCreditTransactionEventListener<CreditTransaction, CreditOrder, PaymentResult>() {
        @Override
        public void onCreditOrderEstablished(CreditTransaction trans, CreditOrder order) {
            // The identity check drops events for transactions this screen did not start, since
            // the manager is shared.
            if (trans == null || trans != transaction) {
                return;
            }
            closeProgress();
            if (order != null) {
                // An AllPayTransaction leads to the card form and any other path to the WeChat
                // screen; both get only the transaction ID.
                Intent intent = new Intent(getApplicationContext(),
                        trans instanceof AllPayTransaction ? CreditCardInputActivity.class : WXPayEntryActivity.class);
                intent.putExtra("extra_trans_id", transactionId);
                startActivity(intent);
                finish();
            } else {
                // A null order counts as a failure without a server reason, so the default message
                // is shown.
                onOrderFailed(null);
            }
        }

        @Override
        public void onTransactionFailure(CreditTransaction trans, int errorCode, String reason) {
            if (trans == null || trans != transaction) {
                return;
            }
            closeProgress();
            onOrderFailed(reason);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transactionId = getIntent().getIntExtra("extra_trans_id", -1);

        ActionBarHelper.getGartetorActionBar(this, this.activityHelper, getString(R.string.crd_payment_method_title), true, null);
        setContentView(R.layout.credit_payments_chooser_layout_v3);

        findViewById(R.id.crd_payment_creditcard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPaymentClicked(true);
            }
        });
        findViewById(R.id.crd_payment_wxpay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPaymentClicked(false);
            }
        });
        findViewById(R.id.crd_payment_credits).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreditsClicked();
            }
        });

        // The manager is created here when no other screen has done so.
        CreditTransactionManager manager = CreditTransactionManager.shared();
        if (manager == null) {
            CreditTransactionManager.init(getApplicationContext());
            manager = CreditTransactionManager.shared();
        }
        if (manager != null) {
            // The listeners are registered before the lookup is requested so its answer has a
            // receiver; handleProgress gets the lookup task and the dialog shown while it runs.
            manager.addOnTransactionDataListener(transDataObserver);
            manager.addOnCreditTransactionEventListener(creditTransHandler);
            MusicPlayAlongTask task = manager.getTransaction(transactionId);
            handleProgress(task, GartetorUtils.showProgressDialog(this, R.layout.progressbar, null));
        }
    }

    @Override
    protected void onDestroy() {
        CreditTransactionManager manager = CreditTransactionManager.shared();
        if (manager != null) {
            // Removing both listeners keeps the shared manager from calling into this screen after
            // it is destroyed.
            manager.removeOnTransactionDataListener(transDataObserver);
            manager.removeOnCreditTransactionEventListener(creditTransHandler);
        }
        super.onDestroy();
    }

    /**
     * Asks for an order of the chosen payment path: AllPay for the credit card, WeChat otherwise.
     */
    private void onPaymentClicked(boolean byCreditCard) {
        CreditTransactionManager manager = CreditTransactionManager.shared();
        // A press before the status arrives, or while an order request is still out, is ignored.
        if (manager == null || status == null || transaction != null) {
            return;
        }
        TransactionBuilder builder = new TransactionBuilder(getApplicationContext());
        // The token comes from the saved preferences, and the status is the one the data listener
        // kept.
        builder.setTokenId(SharedPrefManager.shared().getTokenId())
                .setStatus(status);
        transaction = byCreditCard ? builder.buildAllpayTransaction() : builder.buildWxpayTransaction();
        MusicPlayAlongTask task = manager.establishCreditOrder(transaction);
        handleProgress(task, GartetorUtils.showProgressDialog(this, R.layout.progressbar, null));
    }

    private void onCreditsClicked() {
        if (status == null || TextUtils.isEmpty(status.getProductId())) {
            return;
        }
        // The product ID travels in the broadcast, and the chooser closes at once without waiting
        // for a reply.
        Intent intent = new Intent("com.milador.musicplayalong.action.USE_GOLD_COIN");
        intent.putExtra("extra_product_id", status.getProductId());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        finish();
    }

    /**
     * The chooser stays open so that the user can try again; the failed transaction is dropped.
     */
    private void onOrderFailed(String reason) {
        transaction = null;
        // A server reason wins over the default message; a null or empty reason falls back to it.
        String message = !TextUtils.isEmpty(reason) ? reason : getString(R.string.crd_msg_order_failto_create);
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        VdsAgent.showToast(toast);
    }
}
