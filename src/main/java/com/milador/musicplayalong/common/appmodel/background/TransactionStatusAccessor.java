/*
 * Inserts a transaction status as a new database row with create. The order and payment-result
 * strings are filled from their objects only when those strings are still null. The status is held
 * weakly, and if it was collected or never given, nothing is written and null is returned.
 */
package com.milador.musicplayalong.common.appmodel.background;

import android.content.Context;

import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity.CreditTransactionStatus;

import java.lang.ref.WeakReference;

public class TransactionStatusAccessor extends BaseModelWorker<CreditTransactionStatus> {
    private WeakReference<CreditTransactionStatus> transStatus;

    public TransactionStatusAccessor(Context context, CreditTransactionStatus transStatus) {
        super(context);

        if (transStatus != null) {
            this.transStatus = new WeakReference<CreditTransactionStatus>(transStatus);
        }
    }

    @Override
    public CreditTransactionStatus call() throws Exception {
        GartetorDBHelper launcherDB = GartetorDBHelper.getDatabaseHelper(this.context);
        CreditTransactionStatus status = this.transStatus == null ?
                null : this.transStatus.get();

        if (status != null) {
            if (status.getOrder() != null && status.getOrderJsonString() == null) {
                status.setOrderJsonString(status.getOrder().toJsonString());
            }

            // Unlike CreditTransactionAccessor, an existing payment-result string is kept here
            // even if the result object changed.
            if (status.getPaymentResult() != null && status.getPaymentResultString() == null) {
                status.setPaymentResultString(status.getPaymentResult().toJsonString());
            }

            launcherDB.getRuntimeExceptionDao(CreditTransactionStatus.class).create(status);
        }

        return status;
    }
}
