/*
 * Builds payment transactions for one stored purchase. Callers set the token and the status first,
 * then call one build method. That method creates the transaction and copies both values into it.
 */
package com.milador.musicplayalong.credit;

import android.content.Context;

import com.milador.musicplayalong.common.appmodel.entity.CreditTransactionStatus;

/**
 * Rebuilds a transaction of a payment path from a stored status and the user's token. The app has
 * no Alipay SDK, so an Alipay status comes back as a transaction with no payment path that only
 * carries the status.
 */
public class TransactionBuilder {

    private final Context context;
    private String tokenId;
    private CreditTransactionStatus status;

    public TransactionBuilder(Context context) {
        this.context = context;
    }

    public TransactionBuilder setTokenId(String tokenId) {
        this.tokenId = tokenId;
        return this;
    }

    public TransactionBuilder setStatus(CreditTransactionStatus status) {
        this.status = status;
        return this;
    }

    public CreditTransaction buildAlipayTransaction() {
        return prepare(new NoTypeTransaction());
    }

    public AllPayTransaction buildAllpayTransaction() {
        return prepare(new AllPayTransaction(context));
    }

    public WxPayTransaction buildWxpayTransaction() {
        return prepare(new WxPayTransaction(context));
    }

    /**
     * Returns the same object it was given, typed as the caller's class. A value never set is
     * copied as null. Each build makes a new transaction that shares the one status object.
     */
    private <T extends CreditTransaction> T prepare(T transaction) {
        transaction.setTokenId(tokenId);
        transaction.setStatus(status);
        return transaction;
    }
}
