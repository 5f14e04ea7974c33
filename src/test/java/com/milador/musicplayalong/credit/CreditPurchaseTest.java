/*
 * Follows a credit purchase from the credits screen through the chooser to the card screen. Buying
 * the 10-credit pack has the server make an order, and the card screen must show that order's
 * price. The card details are then sent, and the payment answer comes back unpaid. That answer is
 * stored in a CreditTransactionStatus row of TYPE_ALL_PAY, and its message must appear in a
 * dialog. The server's order must stay unpaid and the balance must stay at 30. cardTransaction
 * reads the newest such row from the app database.
 */
package com.milador.musicplayalong.credit;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.milador.musicplayalong.LibraryTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity.AllpayPayment;
import com.milador.musicplayalong.common.appmodel.entity.CreditTransactionStatus;
import com.milador.musicplayalong.user.MyCreditActivityV3;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 6: buying credits with a credit card. The chooser has the server make an AllPay order and
 * opens the card screen with the order's amount; the card goes to the payment service (ECPay),
 * which makes no payment here, so the card screen says so and the balance stays.
 */
public class CreditPurchaseTest extends LibraryTestBase {

    @Test
    public void aCreditPackGoesToTheCardScreenAndStaysUnpaid() {
        signIn();
        // The credits screen is opened through its deep-link scheme, as an outside link would open
        // it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.scheme_my_credits)));
        ActivityController<MyCreditActivityV3> creditsScreen = Robolectric.buildActivity(MyCreditActivityV3.class, link).setup();
        MyCreditActivityV3 credits = creditsScreen.get();
        TextView balance = (TextView) credits.findViewById(R.id.credit_count);
        // 30 is the balance the server holds for the member before any purchase, and it is checked
        // again at the end.
        waitFor(() -> "30".equals(balance.getText().toString()));

        credits.findViewById(R.id.purchase_button).performClick();
        CreditPurchaseActivity buy = next(credits, CreditPurchaseActivity.class);
        // The controller would otherwise leave the credits screen resumed under the purchase
        // screen, so it is paused here.
        creditsScreen.pause();
        buy.findViewById(R.id.crd_buy_10_btn).performClick();
        // The confirmation dialog's android.R.id.button2 is the button that leads on to the
        // payment chooser.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        PaymentsChooserActivityV3 chooser = next(buy, PaymentsChooserActivityV3.class);
        assertTrue(buy.isFinishing());
        // Waits for the latest dialog to close before checking which payment rows the chooser
        // shows.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // WeChat Pay makes no order for credits; the card does
        assertFalse(chooser.findViewById(R.id.crd_payment_wxpay).isShown());

        chooser.findViewById(R.id.crd_payment_creditcard).performClick();
        CreditCardInputActivity card = next(chooser, CreditCardInputActivity.class);
        assertTrue(chooser.isFinishing());
        JsonObject order = server.lastOrder(AMY);
        assertEquals(10, order.get("Credits").getAsInt());
        // The order's price string is parsed as a double and cut to an int for the total text, so
        // "300.0" would be shown as 300.
        String amount = card.getString(R.string.crd_creditcard_input_total_amount, (int) Double.parseDouble(order.get("Price").getAsString()));
        TextView total = (TextView) card.findViewById(R.id.crd_card_total_amount);
        waitFor(() -> amount.equals(total.getText().toString()));

        ((TextView) card.findViewById(R.id.crd_creditcard_cardnum)).setText("4111111111111111");
        ((TextView) card.findViewById(R.id.crd_creditcard_cvc)).setText("123");
        ((TextView) card.findViewById(R.id.crd_creditcard_owner)).setText("Amy");
        ((TextView) card.findViewById(R.id.crd_creditcard_owner_mobile)).setText("0912345678");
        // The policy box is ticked before the card data is sent.
        card.findViewById(R.id.crd_allpay_policy_agree_flag).performClick();
        card.findViewById(R.id.crd_creditcard_send_data).performClick();
        // the payment service's answer is kept with the order, and the card screen shows it
        waitFor(() -> cardTransaction() != null && cardTransaction().getState() == 2);
        AllpayPayment answer = (AllpayPayment) cardTransaction().getPaymentResult();
        // The stored answer reports no payment, and its return message is the text the dialog
        // below must contain.
        assertFalse(answer.status());
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(answer.getReturnMessage());
        });
        // Neither the order nor the balance changes when the payment answer says it failed.
        assertEquals("0", server.lastOrder(AMY).get("Paid").getAsString());
        assertEquals(30, server.credits(AMY));
    }

    private static CreditTransactionStatus cardTransaction() {
        List<CreditTransactionStatus> rows = GartetorDBHelper.getDatabaseHelper(RuntimeEnvironment.getApplication())
                .getRuntimeExceptionDao(CreditTransactionStatus.class).queryForEq("type", CreditTransactionStatus.TYPE_ALL_PAY);
        // Rows come in query order, and the last one is taken as the newest; null means no card
        // transaction has been stored yet.
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }
}
