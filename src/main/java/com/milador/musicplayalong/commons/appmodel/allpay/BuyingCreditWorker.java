/*
 * Background task that asks CreditAPI for an AllPay order for a credit pack and returns the order
 * the server creates.
 */
package com.milador.musicplayalong.commons.appmodel.allpay;

import android.content.Context;

import com.milador.musicplayalong.common.appmodel.background.BaseModelWorker;
import com.milador.musicplayalong.credits.api.CreditAPI;
import com.milador.musicplayalong.common.appmodel.entity.AllPayBuyCredit;

/**
 * Creates the AllPay order for a credit pack of the IAP type.
 */
public class BuyingCreditWorker extends BaseModelWorker<AllPayBuyCredit> {
    private final String iapType;

    public BuyingCreditWorker(Context appCtx, String tokenId, String iapType) {
        super(appCtx);
        // The token is stored on the base worker, and call() reads it back through getTokenId().
        setTokenId(tokenId);
        this.iapType = iapType;
    }

    @Override
    public AllPayBuyCredit call() throws Exception {
        return new CreditAPI(context).toBuyCredit(getTokenId(), iapType);
    }
}
