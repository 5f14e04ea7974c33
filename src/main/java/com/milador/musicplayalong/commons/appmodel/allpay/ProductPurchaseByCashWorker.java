/*
 * Background task that asks CreditAPI for an AllPay order for a single product and returns the
 * AllPayBuyCredit the server creates.
 */
package com.milador.musicplayalong.commons.appmodel.allpay;

import android.content.Context;

import com.milador.musicplayalong.common.appmodel.background.BaseModelWorker;
import com.milador.musicplayalong.credits.api.CreditAPI;
import com.milador.musicplayalong.common.appmodel.entity.AllPayBuyCredit;

/**
 * Creates the AllPay order for buying one product with cash.
 */
public class ProductPurchaseByCashWorker extends BaseModelWorker<AllPayBuyCredit> {
    private final String productId;

    public ProductPurchaseByCashWorker(Context appCtx, String tokenId, String productId) {
        super(appCtx);
        // The token goes to the base worker and is read back in call(); the product ID is passed
        // on unchecked.
        setTokenId(tokenId);
        this.productId = productId;
    }

    @Override
    public AllPayBuyCredit call() throws Exception {
        return new CreditAPI(context).toBuyProduct(getTokenId(), productId);
    }
}
