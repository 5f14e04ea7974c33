/*
 * Handles the return from WeChat Pay. onCreate adds two listeners to the shared
 * CreditTransactionManager, loads the transaction named by "extra_trans_id" behind a progress
 * display, and passes the intent to the WeChat API, which calls onResp. On success onResp takes
 * the last WeChat transaction and asks the server for its status, leaving the finish to the
 * listener callbacks. Those callbacks share the transaction field: they show the success toast,
 * restart user product sync, broadcast an added product and finish. Both listeners are removed in
 * onDestroy.
 */
package com.milador.musicplayalong.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.milador.lib.app.datasync.MiladorDataSyncHelper;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.ui.TaskRunner;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.CreditTransactionManager;
import com.milador.musicplayalong.common.appmodel.UsrProductSyncManager;
import com.milador.musicplayalong.common.appmodel.entity.PaymentResult;
import com.milador.musicplayalong.common.appmodel.entity.WxPayCreditOrder;
import com.milador.musicplayalong.common.appwidget.GartetorActivity;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.credit.CreditTransaction;
import com.milador.musicplayalong.credit.WxPayTransaction;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends GartetorActivity implements IWXAPIEventHandler {

    /**
     * Created in onCreate. onNewIntent uses it without a check, so it relies on onCreate having
     * run first.
     */
    private IWXAPI api;

    private ModelApi modelApi;

    /**
     * Is -1 when the launching intent has no "extra_trans_id".
     */
    private int transId;

    /**
     * Written by both listeners and by onResp. startingSyncAndNotify reads whichever value was
     * stored last.
     */
    private CreditTransaction transaction;


    /**
     * Reports the transaction loaded in onCreate. It restores a missing order from the status
     * JSON, closes the progress, hands the transaction to the manager and finishes.
     */
    private CreditTransactionManager.OnTransactionDataListener<WxPayTransaction> transStatusHandler
            = new CreditTransactionManager.OnTransactionDataListener() {
        @Override
        public void onTransactionFound(CreditTransaction transaction) {
            WXPayEntryActivity.this.transaction = transaction;

            WxPayCreditOrder order = null;
            if (WXPayEntryActivity.this.transaction != null && WXPayEntryActivity.this.transaction.getOrder() instanceof WxPayCreditOrder) {
                order = (WxPayCreditOrder) WXPayEntryActivity.this.transaction.getOrder();
            }
            // An order that is missing or not a WxPayCreditOrder is rebuilt from the JSON string
            // on the status, and it is stored back on the status so later readers find it.
            if (order == null && WXPayEntryActivity.this.transaction.getStatus() != null && !TextUtils.isEmpty(WXPayEntryActivity.this.transaction.getStatus().getOrderJsonString())) {
                Gson gson = new GsonBuilder().create();
                order = gson.fromJson(WXPayEntryActivity.this.transaction.getStatus().getOrderJsonString(), WxPayCreditOrder.class);
                WXPayEntryActivity.this.transaction.getStatus().setOrder(order);
            }
            if (modelApi != null) {
                modelApi.closeProgress();
                // Clearing the field makes sure the progress is closed only once, even if the
                // transaction is reported again.
                modelApi = null;
            }
            CreditTransactionManager manager = CreditTransactionManager.shared();
            if (manager != null) {
                manager.processCreditOrderByAliPay(WXPayEntryActivity.this, transaction);
            }
            WXPayEntryActivity.this.finish();
        }

    };

    /**
     * Only onTransactionDone leads on to sync and finish. A received payment result only records
     * the transaction, and a failure goes to the listener's default handling.
     */
    private CreditTransactionManager.OnCreditTransactionEventListener creditTransHandler
            = new CreditTransactionManager.OnCreditTransactionEventListener() {
        @Override
        public void onPaymentResultReceived(CreditTransaction transaction, PaymentResult paymentResult) {
            WXPayEntryActivity.this.transaction = transaction;
        }

        @Override
        public void onTransactionDone(CreditTransaction transaction, String orderIdOnServer) {
            WXPayEntryActivity.this.transaction = transaction;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Toasts need the UI thread, and this callback may arrive on another thread.
                    AlertDialogUtils.showIconWithTextToast(
                            WXPayEntryActivity.this,
                            R.drawable.ic_toast_succeeded,
                            WXPayEntryActivity.this.getString(R.string.crd_creditcard_toast_purchase_succeeded),
                            Toast.LENGTH_SHORT);
                }
            });
            // This call ends by finishing the activity, so a done transaction closes it.
            startingSyncAndNotify();
        }

        @Override
        public void onTransactionFailure(CreditTransaction transaction, int errorCode, String errorMessage) {
            super.onTransactionFailure(transaction,errorCode,errorMessage);
        }
    };


    /**
     * Restarts the user-products sync, first calling init with the application context if no
     * shared manager exists yet. Then, on the UI thread, it notifies the synchronizer, and for a
     * transaction tied to a product it restarts the sync and broadcasts the product id. It
     * finishes the activity in every case.
     */
    private void startingSyncAndNotify(){
        UsrProductSyncManager syncManager = UsrProductSyncManager.shared();
        if (syncManager == null) {
            UsrProductSyncManager.init(this.getApplicationContext());
            syncManager = UsrProductSyncManager.shared();
        }
        if (syncManager != null) {
            // A running sync is stopped first, so the new one starts from the last sync time
            // instead of running beside the old one.
            if (syncManager.userProductsTaskIsRunning()) {
                syncManager.stopUserProductsSync();
            }
            syncManager.startUserProductsSyncTaskByLastTime();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // notify synchronizer
                MiladorDataSyncHelper.notifySynchronizer(
                        getApplication(),
                        1);
                // if transaction is on product, notify product synchronizer
                if (transaction != null && !TextUtils.isEmpty(transaction.getProductId())) {

                    // For product purchases the sync is restarted again from the UI thread before
                    // the broadcast.
                    UsrProductSyncManager syncManager = UsrProductSyncManager.shared();
                    if (syncManager != null) {
                        if (syncManager.userProductsTaskIsRunning()) {
                            syncManager.stopUserProductsSync();
                        }
                        syncManager.startUserProductsSyncTaskByLastTime();
                    }

                    // broadcast the added product
                    Intent intent = new Intent("com.milador.musicplayalong.action.PRODUCT_ADDED");
                    // Receivers read the product id under "extra_product_id". The broadcast is
                    // local, so it stays inside this app.
                    intent.putExtra("extra_product_id", transaction.getProductId());
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                }

                // This runs whether or not the transaction had a product, so every successful path
                // closes the activity.
                WXPayEntryActivity.this.finish();

            }
        });

    }


    @Override
    public void onReq(BaseReq baseReq) {

    }

    /**
     * An errCode of 0 is WeChat's success code. A null response and any other code both show the
     * payment-failure toast.
     */
    @Override
    public void onResp(BaseResp resp) {
        if (resp != null) {
            if (resp.errCode == 0) {
                // find the last WeChat transaction
                CreditTransactionManager manager = CreditTransactionManager.shared();
                if (manager != null) {
                    // This replaces whatever transaction the listeners stored earlier with the
                    // most recent WeChat one.
                    transaction = manager.findTheLastWxTransaction();
                }
                if (transaction != null && manager != null){
                    // the status check needs the order, which a WeChat status keeps only as JSON
                    if (transaction.getOrder() == null && transaction.getStatus() != null && !TextUtils.isEmpty(transaction.getStatus().getOrderJsonString())) {
                        transaction.getStatus().setOrder(new GsonBuilder().create().fromJson(transaction.getStatus().getOrderJsonString(), WxPayCreditOrder.class));
                    }
                    // The status check goes through the manager, and it reports back through the
                    // listeners added in onCreate.
                    manager.checkCreditOrderStatusOnServer(transaction);
                    // Returning skips the finish() below, so the activity stays open until a
                    // listener callback finishes it.
                    return;
                }else{
                    // With no manager or no transaction there is nothing to check, so the purchase
                    // is treated as succeeded and sync starts directly.
                    startingSyncAndNotify();
                    Toast toast = Toast.makeText(this, getString(R.string.crd_creditcard_toast_purchase_succeeded), Toast.LENGTH_LONG);
                    if (!(toast instanceof Toast)) {
                        toast.show();
                    } else {
                        VdsAgent.showToast(toast);
                    }
                }
            } else {
                Toast toast = Toast.makeText(this, getString(R.string.crd_alipay_msg_pay_fail), Toast.LENGTH_LONG);
                if (!(toast instanceof Toast)) {
                    toast.show();
                } else {
                    VdsAgent.showToast(toast);
                }
            }
        }else{
            Toast toast = Toast.makeText(this, getString(R.string.crd_alipay_msg_pay_fail), Toast.LENGTH_LONG);
            if (!(toast instanceof Toast)) {
                toast.show();
            } else {
                VdsAgent.showToast(toast);
            }
        }
        // Reached on every path except the server status check above.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transId = getIntent().getIntExtra("extra_trans_id", -1);

        final CreditTransactionManager ctManager = CreditTransactionManager.shared();
        if (ctManager != null) {
            // Both listeners are added before the load starts and are removed again in onDestroy.
            ctManager.addOnCreditTransactionEventListener(creditTransHandler);
            ctManager.addOnTransactionDataListener(transStatusHandler);
            // load the transaction while showing progress
            modelApi = modelApiBuilder().create();
            // The task's result is not passed to the listener argument. Only the progress display
            // is tied to the task, and the transaction itself arrives through transStatusHandler.
            modelApi.start(new TaskRunner<CreditTransaction>() {
                @Override
                public void run(ModelApi api, TaskResultListener<CreditTransaction> listener) {
                    MusicPlayAlongTask<CreditTransaction> task = ctManager.getTransaction(transId);
                    api.showProgress(task);
                }
            });
        }


        // This runs even when no manager exists, so the WeChat response is still handled and
        // onResp falls back to the no-transaction path.
        api = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id));
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onDestroy() {
        CreditTransactionManager manager = CreditTransactionManager.shared();
        if (manager != null) {
            // Removing both listeners stops the shared manager from calling back into a destroyed
            // activity.
            manager.removeOnCreditTransactionEventListener(creditTransHandler);
            manager.removeOnTransactionDataListener(transStatusHandler);
        }
        super.onDestroy();
    }

    @Override
    @Instrumented
    protected void onNewIntent(Intent intent) {
        VdsAgent.onNewIntent(this, intent);
        super.onNewIntent(intent);
        // Storing the new intent makes later getIntent() calls see the latest WeChat response
        // instead of the one that created the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }
}
