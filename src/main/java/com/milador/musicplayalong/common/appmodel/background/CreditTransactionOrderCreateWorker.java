/*
 * Requests a new order for the transaction and stores the order and its number on the status. It
 * tags the status with the payment kind and saves it as state 1 through a
 * CreditTransactionAccessor run on this thread. The type codes 1, 2 and 3 for AliPayCreditOrder,
 * AllPayBuyCredit and WxPayCreditOrder are the ones CreditTransactionGetter switches on when it
 * rebuilds a transaction.
 */
package com.milador.musicplayalong.common.appmodel.background;

import android.content.Context;

import com.milador.musicplayalong.common.appmodel.entity.AliPayCreditOrder;
import com.milador.musicplayalong.common.appmodel.entity.AllPayBuyCredit;
import com.milador.musicplayalong.common.appmodel.entity.CreditOrder;
import com.milador.musicplayalong.common.appmodel.entity.CreditTransactionStatus;
import com.milador.musicplayalong.common.appmodel.entity.WxPayCreditOrder;
import com.milador.musicplayalong.credit.CreditTransaction;

import java.util.Date;

public class CreditTransactionOrderCreateWorker extends BaseCreditTransactionWorker {
    public CreditTransactionOrderCreateWorker(CreditTransaction transaction) {
        super(transaction);
    }

    @Override
    public CreditTransaction call() throws Exception {
        CreditTransaction transaction = this.getTransaction();

        if (transaction != null) {
            CreditOrder order = transaction.requestAnOrder();
            CreditTransactionStatus status = transaction.getStatus();

            // If no order came back or the status is missing, nothing is recorded and the
            // transaction is returned unchanged.
            if (status != null && order != null) {
                status.setOrderNumber(order.orderNo());
                status.setOrder(order);

                // Other order classes keep the status's existing type.
                if (order instanceof AliPayCreditOrder) {
                    status.setType(1);
                } else if (order instanceof AllPayBuyCredit) {
                    status.setType(2);
                } else if (order instanceof WxPayCreditOrder) {
                    status.setType(3);
                }

                status.setModifyDateTime(new Date(System.currentTimeMillis()));
                status.setState(1);
                transaction.setStatus(status);

                Context context = transaction.getContext();
                CreditTransactionAccessor accessor = new CreditTransactionAccessor(context, transaction);
                transaction = accessor.call();
            }
        }

        return transaction;
    }
}
