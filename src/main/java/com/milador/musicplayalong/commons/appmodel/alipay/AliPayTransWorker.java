/*
 * Produces the status an AliPay payment of a credit order reports, without calling any payment
 * service, as a new AliPaymentResult whose status tells the two outcomes apart.
 */
package com.milador.musicplayalong.commons.appmodel.alipay;

import android.app.Activity;
import android.text.TextUtils;

import com.milador.musicplayalong.credits.api.entity.AliPayCreditOrder;
import com.milador.musicplayalong.credits.api.entity.AliPaymentResult;

import java.util.concurrent.Callable;

/**
 * Pays an AliPay order. The AliPay SDK is not part of this build and no AliPay service is
 * reachable, so the payment is never made: an order without its number is reported as missing
 * arguments ("-1001"), any other as a failed payment ("4000").
 */
public class AliPayTransWorker implements Callable<AliPaymentResult> {
    private static final String STATUS_MISSING_ARGUMENTS = "-1001";
    private static final String STATUS_PAY_FAILED = "4000";

    private final Activity activity;
    private final AliPayCreditOrder order;

    public AliPayTransWorker(Activity activity, AliPayCreditOrder order) {
        this.activity = activity;
        this.order = order;
    }

    @Override
    public AliPaymentResult call() throws Exception {
        AliPaymentResult result = new AliPaymentResult();
        // The null check comes first so getOrderNo() is never called on null, and a null or empty
        // order number also counts as missing.
        if (order == null || TextUtils.isEmpty(order.getOrderNo())) {
            result.setResultStatus(STATUS_MISSING_ARGUMENTS);
        } else {
            result.setResultStatus(STATUS_PAY_FAILED);
        }
        return result;
    }
}
