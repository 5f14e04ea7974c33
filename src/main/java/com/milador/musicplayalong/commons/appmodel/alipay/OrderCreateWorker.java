/*
 * Runs in the background to ask CreditAPI for an AliPay order and returns the CreditOrder the
 * server gives back.
 */
package com.milador.musicplayalong.commons.appmodel.alipay;

import android.content.Context;
import android.text.TextUtils;

import com.milador.musicplayalong.common.appmodel.entity.CreditOrder;
import com.milador.musicplayalong.commons.appmodel.CreditTransaction;
import com.milador.musicplayalong.credits.api.CreditAPI;

/**
 * Creates the AliPay order on the server: for the product when one is set, else for the credit
 * pack of the IAP type. Null when the server refuses.
 */
public class OrderCreateWorker extends CreditTransaction.BaseOrderCreationWorker {

    public OrderCreateWorker(Context appCtx, String tokenId, String iapType) {
        super(appCtx, tokenId, iapType);
    }

    @Override
    public CreditOrder call() throws Exception {
        CreditAPI api = new CreditAPI(context.getApplicationContext());
        // A product ID wins over the IAP type: when both are set the order is for the product, and
        // an empty product ID falls back to the credit pack.
        if (!TextUtils.isEmpty(getProdductId())) {
            return api.toBuyProductUsingAliPay(getTokenId(), getProdductId());
        }
        return api.toBuyCreditUsingAliPay(getTokenId(), getIpaType());
    }
}
