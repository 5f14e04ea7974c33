/*
 * Ties an AliPay purchase to the shared AppModelManager, which drops it when its progress dialog
 * is cancelled.
 */
package com.milador.musicplayalong.commons.appmodel.alipay;

import android.content.Context;
import android.content.DialogInterface;

import com.milador.musicplayalong.commons.appmodel.AppModelManager;
import com.milador.musicplayalong.commons.appmodel.CreditTransaction;

/**
 * A purchase paid with AliPay: the order is created on the server, then paid through AliPay
 * (AppModelManager.doAliPay) and its status checked. Cancelling the wait drops the transaction.
 */
public class AliPayTransaction extends CreditTransaction {

    public AliPayTransaction(Context appCtx) {
        super(appCtx);
    }

    @Override
    protected void onProgressDialogCanceled(DialogInterface dialog) {
        AppModelManager mgr = AppModelManager.shared();
        // Only the manager's current transaction is cancelled, so cancelling a dialog of an older
        // transaction leaves a newer one running.
        if (mgr != null && mgr.getCreditTransaction() == this) {
            mgr.cancelCreditTransaction();
        }
    }
}
