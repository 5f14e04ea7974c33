/*
 * Runs the payment through a third-party SDK on the given activity and records the outcome on the
 * transaction's status. Both transaction and activity are held weakly, and if either is gone the
 * transaction, possibly null, is returned unchanged. Any status change is persisted at once by
 * calling a CreditTransactionAccessor directly on this thread, and its result becomes the return
 * value.
 */
package com.milador.musicplayalong.common.appmodel.background;

import android.app.Activity;

import com.milador.musicplayalong.common.appmodel.entity.AliPaymentResult;
import com.milador.musicplayalong.common.appmodel.entity.AllpayPayment;
import com.milador.musicplayalong.common.appmodel.entity.CreditTransactionStatus;
import com.milador.musicplayalong.common.appmodel.entity.PaymentResult;
import com.milador.musicplayalong.credit.CreditTransaction;

import java.lang.ref.WeakReference;
import java.util.Date;

public class CreditTransaction3rdSDKWorker extends BaseCreditTransactionWorker {
    private WeakReference<Activity> activity;

    public CreditTransaction3rdSDKWorker(CreditTransaction transaction, Activity activity) {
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

        if (transaction != null && act != null) {
            PaymentResult paymentResult
                    = transaction.startTransactionWith3rdSDK(act, transaction.getOrder());

            CreditTransactionStatus status = transaction.getStatus();

            if (status != null) {
                // A payment result moves the status to state 2 and sets the type from the result
                // class: 1 for AliPaymentResult, 2 for AllpayPayment. Any other result class keeps
                // the existing type.
                if (paymentResult != null) {
                    status.setModifyDateTime(new Date(System.currentTimeMillis()));
                    status.setState(2);
                    status.setPaymentResult(paymentResult);

                    if (paymentResult instanceof AliPaymentResult) {
                        status.setType(1);
                    } else if (paymentResult instanceof AllpayPayment) {
                        status.setType(2);
                    }

                    transaction.setStatus(status);

                    CreditTransactionAccessor accessor
                            = new CreditTransactionAccessor(act.getApplicationContext(), transaction);
                    transaction = accessor.call();

                } else {

                    // Without a result, only a status already of type 3 is advanced to state 2 and
                    // saved. Other types leave the status as it was and nothing is written.
                    int transactionType = status.getType();

                    if (transactionType == 3) {
                        status.setModifyDateTime(new Date(System.currentTimeMillis()));
                        status.setState(2);

                        transaction.setStatus(status);

                        CreditTransactionAccessor accessor
                                = new CreditTransactionAccessor(act.getApplicationContext(), transaction);
                        transaction = accessor.call();
                    }

                }

            }


        }

        return transaction;
    }
}
