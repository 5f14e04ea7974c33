/*
 * Base for Callable workers that run one step on a credit transaction and return it, holding the
 * transaction only weakly.
 */
package com.milador.musicplayalong.common.appmodel.background;

import com.milador.musicplayalong.credit.CreditTransaction;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

public abstract class BaseCreditTransactionWorker implements Callable<CreditTransaction> {
    private WeakReference<CreditTransaction> transaction;

    protected BaseCreditTransactionWorker(CreditTransaction transaction) {
        if (transaction != null) {
            this.transaction = new WeakReference<CreditTransaction>(transaction);
        }
    }

    /**
     * Null when no transaction was given or it was already garbage collected, so subclasses must
     * check.
     */
    protected CreditTransaction getTransaction() {
        return this.transaction != null ? this.transaction.get() : null;
    }
}
