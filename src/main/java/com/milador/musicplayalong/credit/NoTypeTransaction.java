/*
 * A transaction with no context whose payment steps all return null, used as a carrier for a
 * CreditTransactionStatus, as when the purchase helper writes back a canceled status.
 */
package com.milador.musicplayalong.credit;

import android.app.Activity;
import android.content.Context;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.common.appmodel.entity.CreditOrder;
import com.milador.musicplayalong.common.appmodel.entity.PaymentResult;

public class NoTypeTransaction extends CreditTransaction {

    /**
     * Passes a null context, so getContext returns null. The final overrides keep subclasses from
     * adding payment steps.
     */
    public NoTypeTransaction() {
        this(null);
    }

    private NoTypeTransaction(Context context) {
        super(context);
    }

    @Override
    public final CreditOrder requestAnOrder() throws MusicPlayAlongAPIException {
        return null;
    }

    @Override
    public final PaymentResult startTransactionWith3rdSDK(Activity activity, CreditOrder order) {
        return null;
    }

    @Override
    public final PaymentResult validateOrderBy3rdSDK(Activity activity, CreditOrder order, PaymentResult paymentResult) {
        return null;
    }
}
