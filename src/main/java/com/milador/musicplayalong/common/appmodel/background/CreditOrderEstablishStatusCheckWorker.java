/*
 * After a fixed pause, asks the server whether the transaction's order has been received. If it
 * has, the worker stamps the status with state 4 and the current time and writes it to the local
 * database. Transactions without an order are returned untouched.
 */
package com.milador.musicplayalong.common.appmodel.background;

import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity.CreditTransactionStatus;
import com.milador.musicplayalong.credit.CreditTransaction;

import java.util.Date;

public class CreditOrderEstablishStatusCheckWorker
        extends BaseCreditTransactionWorker {
    public CreditOrderEstablishStatusCheckWorker(CreditTransaction transaction) {
        super(transaction);
    }

    @Override
    public CreditTransaction call() throws Exception {
        CreditTransaction transaction = this.getTransaction();

        if (transaction != null) {
            // Wait a while before asking the server about the order.
            if (transaction.getOrder() != null) {
                // Blocks the calling thread for two seconds, so this must run off the main thread.
                // An interrupt ends the call with InterruptedException.
                Thread.sleep(2000);

                if (transaction.checkOrderStatusOnServer(transaction.getOrder())) {

                    CreditTransactionStatus status = transaction.getStatus();

                    // The server already received this order, so mark it complete in the local database.
                    status.setModifyDateTime(new Date(System.currentTimeMillis()));
                    status.setState(4);

                    GartetorDBHelper launcherDB = GartetorDBHelper.getDatabaseHelper(transaction.getContext());

                    if (launcherDB != null) {
                        // update returns the number of rows changed. The status object is already
                        // modified in memory either way, but it is set back on the transaction
                        // only when a row was written.
                        int affectedRows = launcherDB.getRuntimeExceptionDao(CreditTransactionStatus.class).update(status);

                        if (affectedRows > 0) {
                            transaction.setStatus(status);
                        }
                    }
                }
            }
        }

        return transaction;
    }
}
