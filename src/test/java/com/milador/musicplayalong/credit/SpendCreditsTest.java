package com.milador.musicplayalong.credit;

import android.content.Intent;
import android.net.Uri;

import com.milador.musicplayalong.LibraryTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.product.ProductDetailActivityV3;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 5: a product is bought with credits from its detail page, through the payment chooser.
 */
public class SpendCreditsTest extends LibraryTestBase {

    private ProductDetailActivityV3 detail(String productId) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(
                RuntimeEnvironment.getApplication().getString(R.string.scheme_product_detail, productId)));
        ProductDetailActivityV3 detail = Robolectric.buildActivity(ProductDetailActivityV3.class, link).setup().get();
        waitFor(() -> detail.findViewById(R.id.product_status_container) != null
                && detail.findViewById(R.id.product_status_container).isShown());
        settle();
        return detail;
    }

    @Test
    public void creditsBuyTheProductAndTheBalanceGoesDown() {
        signIn();
        ProductDetailActivityV3 detail = detail("103");
        detail.findViewById(R.id.product_status_container).performClick();
        PaymentsChooserActivityV3 chooser = next(detail, PaymentsChooserActivityV3.class);
        waitFor(() -> chooser.findViewById(R.id.crd_payment_credits).isShown());
        chooser.findViewById(R.id.crd_payment_credits).performClick();
        assertTrue(chooser.isFinishing());
        waitFor(() -> owns("103"));
        assertEquals(18, server.credits(AMY));
        // and its download starts
        waitFor(() -> {
            runDataSync();
            return new File(ProductHelper.obtain(RuntimeEnvironment.getApplication()).getProductDirectory("103", "1"), "score.cdata.e2").exists();
        });
    }

    @Test
    public void tooFewCreditsBuyNothing() {
        synchronized (server.state()) {
            server.state().members.get(AMY).addProperty("Credits", 5);
        }
        signIn();
        ProductDetailActivityV3 detail = detail("103");
        detail.findViewById(R.id.product_status_container).performClick();
        PaymentsChooserActivityV3 chooser = next(detail, PaymentsChooserActivityV3.class);
        waitFor(() -> chooser.findViewById(R.id.crd_payment_credits).isShown());
        chooser.findViewById(R.id.crd_payment_credits).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                        .contains(detail.getString(R.string.global_dialog_message_credit_insufficient)));
        settle();
        assertFalse(owns("103"));
        assertEquals(5, server.credits(AMY));
    }

    private static boolean owns(String productId) {
        synchronized (server.state()) {
            return server.state().owned(AMY).containsKey(productId);
        }
    }
}
