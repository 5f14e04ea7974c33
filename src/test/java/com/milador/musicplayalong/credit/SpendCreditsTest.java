/*
 * Buys product 103 from its detail page through the payment chooser, and judges the outcome by the
 * test server's state. detail opens the page by deep link and waits for its status button, and pay
 * taps that button and the chosen payment row. Paying with credits must lower the balance and
 * start the download, while paying with too few credits must show the insufficient dialog and
 * change nothing. Paying with WeChat must hand a signed order to the SDK, but ownership is only
 * checked after the order has been marked paid on the server and WeChat's OK answer has been
 * delivered. owns and wxTransaction read the server's ownership records and the newest stored
 * WeChat transaction.
 */
package com.milador.musicplayalong.credit;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.milador.musicplayalong.LibraryTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity.CreditTransactionStatus;
import com.milador.musicplayalong.product.ProductDetailActivityV3;
import com.milador.musicplayalong.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 5: a product is bought from its detail page, through the payment chooser: with credits, or
 * with WeChat Pay, whose order the server has paid only when the payment provider says so.
 */
public class SpendCreditsTest extends LibraryTestBase {

    /**
     * Opens the page through its deep-link scheme, which is formatted with the product id.
     */
    private ProductDetailActivityV3 detail(String productId) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(
                RuntimeEnvironment.getApplication().getString(R.string.scheme_product_detail, productId)));
        ProductDetailActivityV3 detail = Robolectric.buildActivity(ProductDetailActivityV3.class, link).setup().get();
        // The status button may not exist until the product loads, so both its presence and its
        // visibility are polled.
        waitFor(() -> detail.findViewById(R.id.product_status_container) != null
                && detail.findViewById(R.id.product_status_container).isShown());
        // Lets pending background work finish, so the tap below acts on a fully loaded page.
        settle();
        return detail;
    }

    /** Opens the payment chooser from the product's page and picks a payment method's row. */
    private static PaymentsChooserActivityV3 pay(ProductDetailActivityV3 detail, int method) {
        // Tapping the status button of a product that isn't owned opens the payment chooser.
        detail.findViewById(R.id.product_status_container).performClick();
        PaymentsChooserActivityV3 chooser = next(detail, PaymentsChooserActivityV3.class);
        // Waits until the chosen row is shown, since the chooser may load its methods before
        // showing them.
        waitFor(() -> chooser.findViewById(method).isShown());
        chooser.findViewById(method).performClick();
        return chooser;
    }

    @Test
    public void creditsBuyTheProductAndTheBalanceGoesDown() {
        signIn();
        ProductDetailActivityV3 detail = detail("103");
        PaymentsChooserActivityV3 chooser = pay(detail, R.id.crd_payment_credits);
        assertTrue(chooser.isFinishing());
        waitFor(() -> owns("103"));
        // From the starting balance of 30, a balance of 18 means 12 credits were taken for 103.
        assertEquals(18, server.credits(AMY));
        // and its download starts
        waitFor(() -> {
            // The data sync is run again on each poll, until the product's encrypted score file
            // appears in its folder.
            runDataSync();
            return new File(ProductHelper.obtain(RuntimeEnvironment.getApplication()).getProductDirectory("103", "1"), "score.cdata.e2").exists();
        });
    }

    @Test
    public void tooFewCreditsBuyNothing() {
        synchronized (server.state()) {
            // The balance is lowered before sign-in so the app reads 5 from the start; the lock
            // keeps the server's threads out while it is changed.
            server.state().members.get(AMY).addProperty("Credits", 5);
        }
        signIn();
        ProductDetailActivityV3 detail = detail("103");
        pay(detail, R.id.crd_payment_credits);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                        .contains(detail.getString(R.string.global_dialog_message_credit_insufficient)));
        // Settles after the dialog so that any late purchase would already show in the two checks
        // below.
        settle();
        assertFalse(owns("103"));
        assertEquals(5, server.credits(AMY));
    }

    @Test
    public void weChatPayBuysTheProductOnceTheServerHasTheOrderPaid() {
        signIn();
        ProductDetailActivityV3 detail = detail("103");
        PaymentsChooserActivityV3 chooser = pay(detail, R.id.crd_payment_wxpay);
        WXPayEntryActivity handOver = next(chooser, WXPayEntryActivity.class);
        // The hand-over activity finishes once it has passed the order to the SDK.
        waitFor(handOver::isFinishing);
        // the server's order for the product, signed for WeChat Pay, was given to the SDK
        JsonObject order = server.lastOrder(AMY);
        assertEquals("103", order.getAsJsonArray("ProductIDs").get(0).getAsString());
        assertEquals("0", order.get("Paid").getAsString());
        waitFor(() -> wxTransaction() != null && wxTransaction().getState() == 2);
        // The stored order JSON carries the server's order number with "wx" in front of it.
        assertTrue(wxTransaction().getOrderJsonString().contains("wx" + order.get("OrderNo").getAsString()));
        // Handing the order over doesn't buy anything until the server has the order marked paid.
        assertFalse(owns("103"));

        // the payment provider tells the server; WeChat answers OK and the status check confirms it
        assertTrue(server.markOrderPaid(order.get("OrderNo").getAsString()));
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // A new WXPayEntryActivity gets the answer, as it would when WeChat returns to the app.
        WXPayEntryActivity answer = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        answer.onResp(resp);
        // State 4 is polled together with the toast, so the success message is read only after the
        // status check has finished.
        waitFor(() -> wxTransaction().getState() == 4 && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(answer.getString(R.string.crd_creditcard_toast_purchase_succeeded), ShadowToast.getTextOfLatestToast());
        // The balance stays at 30 because WeChat Pay, not credits, paid for the product.
        assertEquals(30, server.credits(AMY));
    }

    private static CreditTransactionStatus wxTransaction() {
        List<CreditTransactionStatus> rows = GartetorDBHelper.getDatabaseHelper(RuntimeEnvironment.getApplication())
                .getRuntimeExceptionDao(CreditTransactionStatus.class).queryForEq("type", CreditTransactionStatus.TYPE_WX_PAY);
        // The last row of TYPE_WX_PAY is taken as the newest; null means none has been stored yet.
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    private static boolean owns(String productId) {
        synchronized (server.state()) {
            // Reads ownership under the server's state lock, because the server's handlers change
            // it under the same lock.
            return server.state().owned(AMY).containsKey(productId);
        }
    }
}
