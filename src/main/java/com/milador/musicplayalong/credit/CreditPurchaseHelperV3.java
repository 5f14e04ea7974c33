/*
 * Drives one credit purchase from order creation to completion by listening to the shared
 * CreditTransactionManager and to a local broadcast. asyncCreateOrder builds a transaction status
 * from whichever of IAP type, product id or VIP subscription number is set, and asks the manager
 * to create it. onTransactionEstablished then keeps the returned status as the current transaction
 * and opens the payment chooser for it. Later data callbacks update or clear that current status.
 * When another transaction supersedes an unfinished one, the older one is marked canceled (state
 * 5) and written back. The owner calls init, resume, pause and destory in step with its lifecycle.
 */
package com.milador.musicplayalong.credit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.receiver.MiladorBaseReceiver;
import com.milador.musicplayalong.ActivityStartupHelper;
import com.milador.musicplayalong.common.appmodel.CreditTransactionManager;
import com.milador.musicplayalong.common.appmodel.CreditTransactionManager.OnTransactionDataListener;
import com.milador.musicplayalong.common.appmodel.CreditTransactionManager.OnTransactionStatusEstablishListener;
import com.milador.musicplayalong.common.appmodel.entity.CreditTransactionStatus;

import java.lang.ref.SoftReference;
import java.util.Date;

public class CreditPurchaseHelperV3 extends OnTransactionDataListener implements OnTransactionStatusEstablishListener {
    /**
     * A soft reference can be cleared, so every reader checks both the field and get() for null.
     * destory sets the field itself to null.
     */
    private SoftReference<Activity> activity;

    private CreditPurchasedReceiver receiver;

    private ProgressDialog progressDialog;

    /**
     * The transaction being followed. It is set when a status is established, replaced by updates
     * with the same id, and cleared once that transaction is purchased or canceled.
     */
    private CreditTransactionStatus transactionStatus;
    private OnCreditPurchaseListener purchaseListener;
    private OnTransactionStatusEstablishListener customStatusEstablishListener;

    /**
     * Task returned by the manager's create call, handed to beforeCreditPurchase.
     */
    private MusicPlayAlongTask<CreditTransactionStatus> task;

    /**
     * Order parameters. They must be set before asyncCreateOrder, which reads them when it builds
     * the status.
     */
    private String userId;
    private String iap;
    private String productId;
    private String vipSubscriptionNo;
    private String dealerId;

    /**
     * Private, so instances come only from Builder.build.
     */
    private CreditPurchaseHelperV3(Activity activity) {
        this.activity = new SoftReference<>(activity);
    }

    public void setOnCreditPurchaseListener(OnCreditPurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    public void setCustomStatusEstablishListener(OnTransactionStatusEstablishListener dataListener) {
        customStatusEstablishListener = dataListener;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    private String getIap() {
        return iap;
    }

    public void setIap(String iap) {
        this.iap = iap;
    }

    private String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getVipSubscriptionNo() {
        return vipSubscriptionNo;
    }

    public void setVipSubscriptionNo(String vipSubscriptionNo) {
        this.vipSubscriptionNo = vipSubscriptionNo;
    }

    public String getDealerId() {
        return dealerId;
    }

    public void setDealerId(String dealerId) {
        this.dealerId = dealerId;
    }

    public void asyncCreateOrder() {
        CreditTransactionManager mgr = CreditTransactionManager.shared();
        if (mgr != null) {
            TransactionStatusBuilder statusBuilder = TransactionStatusBuilder.obtain();
            // A status carries at most one product kind. IAP type wins over product id, which wins
            // over VIP subscription number. For example, after setIap("A0001") a product id set as
            // well is ignored. With none set, the status carries no product at all.
            if (!TextUtils.isEmpty(getIap())) {
                statusBuilder.setIapType(getIap());
            } else if (!TextUtils.isEmpty(getProductId())) {
                statusBuilder.setProdId(getProductId());
            } else if (!TextUtils.isEmpty(getVipSubscriptionNo())) {
                statusBuilder.setVipSubscriptionNo(getVipSubscriptionNo());
            }

            if (!TextUtils.isEmpty(getUserId())) {
                statusBuilder.setTargetId(getUserId());
            }

            if (!TextUtils.isEmpty(getDealerId())) {
                statusBuilder.setDealerId(getDealerId());
            }

            statusBuilder.setModifyDateTime(new Date(System.currentTimeMillis()));
            // The create call returns a task right away, and the result arrives later through
            // onTransactionEstablished. With no shared manager nothing is created, and
            // beforeCreditPurchase is not called.
            task = mgr.createTransactionStatus(statusBuilder.build());
            if (purchaseListener != null) {
                Activity mActivity = activity != null ? activity.get() : null;
                purchaseListener.beforeCreditPurchase(mActivity, task);
            }
        }
    }

    /**
     * Dismisses and cancels only a showing dialog, but clears the field either way, so a repeated
     * call does nothing.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog.cancel();
            }
            progressDialog = null;
        }
    }

    /**
     * Creates the shared manager from the application context when none exists yet. If it is still
     * null, no listener is added. The receiver is made once and registered only when not already
     * registered, so repeated init calls keep a single registration. With a null activity it stays
     * unregistered.
     */
    public void init(Activity mActivity) {
        CreditTransactionManager mgr = CreditTransactionManager.shared();
        if (mgr == null && mActivity != null) {
            CreditTransactionManager.init(mActivity.getApplicationContext());
            mgr = CreditTransactionManager.shared();
        }

        if (mgr != null) {
            mgr.setOnTransactionStatusEstablishListener(this);
            mgr.addOnTransactionDataListener(this);
        }

        if (receiver == null) {
            receiver = new CreditPurchasedReceiver();
        }

        if (!receiver.isRegisteredInLocal() && mActivity != null)
            receiver.registerTo(mActivity);

    }

    /**
     * Re-adds exactly the listeners pause removes. The receiver is left alone, so broadcasts still
     * arrive while paused.
     */
    public void resume() {
        CreditTransactionManager mgr = CreditTransactionManager.shared();
        if (mgr != null) {
            mgr.setOnTransactionStatusEstablishListener(this);
            mgr.addOnTransactionDataListener(this);
        }
    }

    public void pause() {
        CreditTransactionManager mgr = CreditTransactionManager.shared();
        if (mgr != null) {
            mgr.removeOnTransactionStatusEstablishListener(this);
            mgr.removeOnTransactionDataListener(this);
        }
    }

    /**
     * After this, callbacks find no activity and no purchase listener. The custom status listener
     * is kept.
     */
    public void destory() {
        CreditTransactionManager mgr = CreditTransactionManager.shared();
        if (mgr != null) {
            mgr.removeOnTransactionStatusEstablishListener(this);
            mgr.removeOnTransactionDataListener(this);
        }

        if (receiver != null) receiver.unregisterFrom();

        activity = null;
        purchaseListener = null;
    }

    @Override
    public void onTransactionEstablished(CreditTransactionStatus status) {
        if (status != null) {
            // state 4: purchased, state 5: canceled; an unfinished earlier transaction is marked canceled
            if (transactionStatus != null && transactionStatus.getTransactionId() != status.getTransactionId() && transactionStatus.getState() != 4 && transactionStatus.getState() != 5) {
                CreditTransactionManager mgr = CreditTransactionManager.shared();
                transactionStatus.setState(5);

                NoTypeTransaction t = new NoTypeTransaction();
                CreditTransactionStatus old = transactionStatus;
                transactionStatus = status;
                t.setStatus(old);
                mgr.updateTransactionStatus(t);
            }
            transactionStatus = status;

            Activity mActivity = activity != null ? activity.get() : null;
            // Only a status with a non-zero id opens the payment chooser. The id is copied into a
            // final local before posting, because transactionStatus may change before the Runnable
            // runs on the UI thread.
            if (mActivity != null && transactionStatus != null && transactionStatus.getTransactionId() != 0) {
                final int tId = transactionStatus.getTransactionId();
                final Activity uiActivity = mActivity;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityStartupHelper.startPaymentChooserInNewTask(uiActivity, tId);
                    }
                });
            }

        }

        // Runs even when status is null. It then receives the previously held status, which may
        // itself be null.
        if (customStatusEstablishListener != null)
            customStatusEstablishListener.onTransactionEstablished(transactionStatus);

    }

    @Override
    public void onTransactionFound(CreditTransaction transaction) {
        // Only a transaction matching the current id is taken. Once it is purchased (state 4), the
        // purchase listener is told and tracking ends, so later callbacks for that id are ignored.
        if (transaction != null && transaction.getStatus() != null && transactionStatus != null) {
            int tId = transaction.getStatus().getTransactionId();
            if (transactionStatus.getTransactionId() == tId) {
                transactionStatus = transaction.getStatus();
                if (transactionStatus.getState() == 4) {
                    Activity mActivity = activity != null ? activity.get() : null;
                    if (purchaseListener != null) {
                        purchaseListener.onCreidtPurchased(mActivity, transaction.getStatus());
                    }
                    transactionStatus = null;
                }
            }
        }
    }

    @Override
    public void onTransactionChanged(CreditTransaction transaction) {
        // For the current id, a cancel ends tracking and any other state replaces the stored
        // status. For a different id, the current status is marked canceled and written back, and
        // the incoming one becomes current. This is skipped when the current one is already
        // purchased or the incoming one is canceled.
        if (transaction != null && transaction.getStatus() != null && transactionStatus != null) {
            int tId = transaction.getStatus().getTransactionId();
            if (transactionStatus.getTransactionId() == tId) {
                if (transaction.getStatus().getState() == 5) {
                    transactionStatus = null;
                } else transactionStatus = transaction.getStatus();
            } else {
                if (transactionStatus.getState() != 4 && transaction.getStatus().getState() != 5) {
                    CreditTransactionManager mgr = CreditTransactionManager.shared();
                    transactionStatus.setState(5);

                    NoTypeTransaction t = new NoTypeTransaction();
                    CreditTransactionStatus old = transactionStatus;
                    transactionStatus = transaction.getStatus();
                    t.setStatus(old);
                    mgr.updateTransactionStatus(t);
                }
            }
        }
    }

    /**
     * Registered locally for the purchased action. A missing or negative "extra_trans_id" (default
     * -1) reports a purchase with a null status. Otherwise it asks the manager for transaction
     * tId.
     */
    private class CreditPurchasedReceiver extends MiladorBaseReceiver {
        CreditPurchasedReceiver() {

        }

        @Override
        public boolean registerTo(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.milador.musicplayalong.action.CREDIT_PURCHASED");
            return localRegisterTo(context, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.milador.musicplayalong.action.CREDIT_PURCHASED".equals(intent.getAction())) {
                int tId = intent.getIntExtra("extra_trans_id", -1);
                if (tId < 0) {
                    Activity mActivity = CreditPurchaseHelperV3.this.activity != null ? CreditPurchaseHelperV3.this.activity.get() : null;
                    if (purchaseListener != null) {
                        purchaseListener.onCreidtPurchased(mActivity, null);
                    }
                } else
                    CreditTransactionManager.shared().getTransaction(tId);
            }
        }

    }

    /**
     * build creates the helper, runs init with the stored activity and sets both listeners, then
     * clears its own fields. A second build therefore yields a helper with no activity, no
     * listeners and no registered receiver.
     */
    public static class Builder {
        private Activity activity;
        private OnCreditPurchaseListener purchaseListener;
        private OnTransactionStatusEstablishListener statusEstablishListener;

        public Builder(Activity target) {
            activity = target;
        }

        public Builder setPurchaseListener(OnCreditPurchaseListener purchaseListener) {
            this.purchaseListener = purchaseListener;
            return this;
        }

        public Builder setOnTransactionStatusEstablishListener(OnTransactionStatusEstablishListener statusEstablishListener) {
            this.statusEstablishListener = statusEstablishListener;
            return this;
        }

        public CreditPurchaseHelperV3 build() {
            Activity target = activity;
            OnCreditPurchaseListener purchaseListener = this.purchaseListener;
            OnTransactionStatusEstablishListener statusEstablishListener = this.statusEstablishListener;

            CreditPurchaseHelperV3 helper = new CreditPurchaseHelperV3(target);
            helper.init(target);
            helper.setOnCreditPurchaseListener(purchaseListener);
            helper.setCustomStatusEstablishListener(statusEstablishListener);

            this.activity = null;
            this.purchaseListener = null;
            this.statusEstablishListener = null;

            return helper;
        }

    }

    /**
     * beforeCreditPurchase runs right after the create task exists. onCreidtPurchased receives the
     * purchased status, or null when the broadcast carried no transaction id.
     */
    public interface OnCreditPurchaseListener {
        void beforeCreditPurchase(Activity activity, MusicPlayAlongTask statusTask);

        void onCreidtPurchased(Activity activity, CreditTransactionStatus transactionStatus);

    }

}
