/*
 * Loads a stored credit transaction status by id and rebuilds a transaction object of the matching
 * payment kind around it, using the token id kept in shared preferences. Unknown types and missing
 * rows produce a NoTypeTransaction instead.
 */
package com.milador.musicplayalong.common.appmodel.background;

import android.content.Context;

import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity.CreditTransactionStatus;
import com.milador.musicplayalong.credit.CreditTransaction;
import com.milador.musicplayalong.credit.NoTypeTransaction;
import com.milador.musicplayalong.credit.TransactionBuilder;
import com.j256.ormlite.dao.RuntimeExceptionDao;

public class CreditTransactionGetter extends BaseModelWorker<CreditTransaction> {
    private int transactionId;

    public CreditTransactionGetter(Context context, int transactionId) {
        super(context);
        this.transactionId = transactionId;
    }

    @Override
    public CreditTransaction call() throws Exception {
        // Short pause before reading the stored transaction.
        try {
            // Interrupting this pause is logged and ignored, so the lookup still runs.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        GartetorDBHelper launcherDB = GartetorDBHelper.getDatabaseHelper(this.context);

        CreditTransaction transaction = null;
        CreditTransactionStatus dbStatus = null;

        if (launcherDB != null) {
            // queryForId returns null when no row has this id.
            dbStatus = launcherDB.<RuntimeExceptionDao<CreditTransactionStatus, Integer>, CreditTransactionStatus>getRuntimeExceptionDao(CreditTransactionStatus.class).queryForId(this.transactionId);

            if (dbStatus != null) {
                TransactionBuilder builder = new TransactionBuilder(this.context);
                builder.setTokenId(SharedPrefManager.shared().getTokenId())
                        .setStatus(dbStatus);

                // These type codes are the ones CreditTransactionOrderCreateWorker sets. A row of
                // type 2, for example, yields the Allpay transaction, while 0 or any code above 3
                // falls to the default.
                switch (dbStatus.getType()) {
                    case 1: {
                        transaction = builder.buildAlipayTransaction();
                        break;
                    }
                    case 2: {
                        transaction = builder.buildAllpayTransaction();
                        break;
                    }
                    case 3: {
                        transaction = builder.buildWxpayTransaction();
                        break;
                    }
                    default: {
                        transaction = new NoTypeTransaction();
                        break;
                    }
                }
            } else {
                transaction = new NoTypeTransaction();
            }


            // For a missing row this sets a null status on the NoTypeTransaction.
            transaction.setStatus(dbStatus);
        }


        // Null only when no database helper was obtained.
        return transaction;
    }
}
