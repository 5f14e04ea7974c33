/*
 * Asks a third-party SDK to validate the transaction's order, on the given activity, using the
 * payment result already stored on the transaction. When the SDK returns a result, the status
 * moves to state 3 with that result and the current time. It is then saved through a
 * CreditTransactionAccessor run on this thread; otherwise nothing changes.
 */
package com.milador.musicplayalong.common.appmodel.background;

import android.app.Activity;

import com.milador.musicplayalong.common.appmodel.entity.CreditTransactionStatus;
import com.milador.musicplayalong.common.appmodel.entity.PaymentResult;
import com.milador.musicplayalong.credit.CreditTransaction;

import java.lang.ref.WeakReference;
import java.util.Date;

public class CreditTransaction3rdSdkValidteWorker extends BaseCreditTransactionWorker {
    private WeakReference<Activity> activity;

    public CreditTransaction3rdSdkValidteWorker(CreditTransaction transaction, Activity activity) {
        super(transaction);

        if (activity != null) {
            this.activity = new WeakReference<Activity>(activity);
        }
    }

    @Override
    public CreditTransaction call() throws Exception {
        CreditTransaction transaction = getTransaction();
        Activity act = null;

        if (this.activity != null) {
            act = this.activity.get();
        }

        // A collected transaction or activity skips validation, and the transaction, which may be
        // null, is returned as is.
        if (transaction != null && act != null) {
            PaymentResult paymentResult = transaction.validateOrderBy3rdSDK(act, transaction.getOrder(), transaction.getPaymentResult());
            CreditTransactionStatus status = transaction.getStatus();

            // A null status is also left alone, even if validation produced a result.
            if (status != null && paymentResult != null) {
                status.setModifyDateTime(new Date(System.currentTimeMillis()));
                status.setState(3);
                status.setPaymentResult(paymentResult);
                transaction.setStatus(status);

                CreditTransactionAccessor accessor = new CreditTransactionAccessor(act.getApplicationContext(), transaction);
                transaction = accessor.call();
            }
        }

        return transaction;
    }
}
