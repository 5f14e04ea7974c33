/*
 * Background task that turns the server's order check into a plain status string for
 * CreditTransaction's listener, so the caller never gets null or empty.
 */
package com.milador.musicplayalong.commons.appmodel.allpay;

import android.content.Context;
import android.text.TextUtils;

import com.milador.musicplayalong.common.appmodel.background.BaseModelWorker;
import com.milador.musicplayalong.commons.appmodel.CreditTransaction;
import com.milador.musicplayalong.credits.api.CreditAPI;

/**
 * Asks the server whether an AllPay order was established: "1" yes, "0" no. An empty order
 * number or an empty answer gives "0".
 */
public class AllPayOrderEstablishmentWorker extends BaseModelWorker<String> {
    private final String orderNumber;
    private final String productId;

    public AllPayOrderEstablishmentWorker(Context appCtx, String orderNumber, String productId) {
        super(appCtx);
        this.orderNumber = orderNumber;
        this.productId = productId;
    }

    @Override
    public String call() throws Exception {
        String rs = CreditTransaction.OrderEstablishStatusCheckListener.STATUS_ORDER_ESTABLISH_FAIL;
        // An empty order number skips the server call entirely, and the product ID is passed on as
        // it is, even when null.
        if (!TextUtils.isEmpty(orderNumber)) {
            rs = new CreditAPI(context.getApplicationContext()).isOrderEstablished(getTokenId(), orderNumber, productId);
            // Any other non-empty answer, including codes other than "1", is returned unchanged.
            if (TextUtils.isEmpty(rs)) {
                rs = CreditTransaction.OrderEstablishStatusCheckListener.STATUS_ORDER_ESTABLISH_FAIL;
            }
        }
        return rs;
    }
}
