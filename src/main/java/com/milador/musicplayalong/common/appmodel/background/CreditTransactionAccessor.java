/*
 * Writes a credit transaction's in-memory status back to its database row with an update. Before
 * writing, it serializes the order and payment result into the string fields stored with the
 * status. It returns the same transaction, or null when none was given or it was collected. A
 * transaction without a status is returned without any write.
 */
package com.milador.musicplayalong.common.appmodel.background;

import android.content.Context;

import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity.CreditTransactionStatus;
import com.milador.musicplayalong.credit.CreditTransaction;

import java.lang.ref.WeakReference;

public class CreditTransactionAccessor extends BaseModelWorker<CreditTransaction> {
    private WeakReference<CreditTransaction> transaction;

    public CreditTransactionAccessor(Context context, CreditTransaction transaction) {
        super(context);

        if (transaction != null) {
            this.transaction = new WeakReference<CreditTransaction>(transaction);
        }
    }

    @Override
    public CreditTransaction call() throws Exception {
        GartetorDBHelper launcherDB = GartetorDBHelper.getDatabaseHelper(this.context);
        CreditTransaction transaction = this.transaction == null ? null
                : this.transaction.get();
        CreditTransactionStatus status = transaction == null ? null : transaction.getStatus();

        if (status != null) {

            // The order JSON string is filled only while still null. An earlier serialized value is
            // kept even if the order object has changed since. The result string follows the result.
            if (status.getOrder() != null && status.getOrderJsonString() == null) {
                status.setOrderJsonString(status.getOrder().toJsonString());
            }

            if (status.getPaymentResult() != null) {
                status.setPaymentResultString(status.getPaymentResult().toJsonString());
            }

            // ORMLite update changes an existing row matched by id and writes nothing if none
            // matches. TransactionStatusAccessor inserts with create instead.
            launcherDB.getRuntimeExceptionDao(CreditTransactionStatus.class).update(status);
            transaction.setStatus(status);
        }

        return transaction;
    }
}
