package com.milador.musicplayalong.credit;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.milador.musicplayalong.LibraryTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity.CreditTransactionStatus;
import com.milador.musicplayalong.user.MyCreditActivityV3;
import com.milador.musicplayalong.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 6: buying credits with WeChat Pay. The order is made on the server and handed to the
 * WeChat SDK; nothing is bought until the server has the order paid.
 */
public class CreditPurchaseTest extends LibraryTestBase {

    @Test
    public void anOrderStaysUnpaidUntilTheServerHasItPaid() {
        signIn();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.scheme_my_credits)));
        ActivityController<MyCreditActivityV3> creditsScreen = Robolectric.buildActivity(MyCreditActivityV3.class, link).setup();
        MyCreditActivityV3 credits = creditsScreen.get();
        TextView balance = (TextView) credits.findViewById(R.id.credit_count);
        waitFor(() -> "30".equals(balance.getText().toString()));

        credits.findViewById(R.id.purchase_button).performClick();
        CreditPurchaseActivity buy = next(credits, CreditPurchaseActivity.class);
        creditsScreen.pause();
        buy.findViewById(R.id.crd_buy_10_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        PaymentsChooserActivityV3 chooser = next(buy, PaymentsChooserActivityV3.class);
        assertTrue(buy.isFinishing());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        chooser.findViewById(R.id.crd_payment_wxpay).performClick();
        WXPayEntryActivity handOver = next(chooser, WXPayEntryActivity.class);
        waitFor(handOver::isFinishing);
        // the server's order for 10 credits, signed for WeChat Pay, was given to the SDK
        JsonObject order = server.lastOrder(AMY);
        assertEquals(10, order.get("Credits").getAsInt());
        assertEquals("0", order.get("Paid").getAsString());
        waitFor(() -> wxTransaction() != null && wxTransaction().getState() == 2);
        assertTrue(wxTransaction().getOrderJsonString().contains("wx" + order.get("OrderNo").getAsString()));

        // WeChat answers that the user cancelled: nothing is paid
        WXPayEntryActivity answer = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        answer.onResp(payResp(BaseResp.ErrCode.ERR_USER_CANCEL));
        assertEquals(answer.getString(R.string.crd_alipay_msg_pay_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(30, server.credits(AMY));

        // WeChat answers OK but the server has no payment: the check says so
        ShadowToast.reset();
        answer = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        answer.onResp(payResp(BaseResp.ErrCode.ERR_OK));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(answer.getString(R.string.crd_alipay_msg_pay_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(2, wxTransaction().getState());
        assertEquals(30, server.credits(AMY));

        // the payment provider tells the server: the status check confirms it, and back on the
        // credits screen the balance is 40
        assertTrue(server.markOrderPaid(order.get("OrderNo").getAsString()));
        ShadowToast.reset();
        answer = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        answer.onResp(payResp(BaseResp.ErrCode.ERR_OK));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(answer.getString(R.string.crd_creditcard_toast_purchase_succeeded), ShadowToast.getTextOfLatestToast());
        assertEquals(4, wxTransaction().getState());
        creditsScreen.resume();
        waitFor(() -> "40".equals(balance.getText().toString()));
    }

    private static PayResp payResp(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        return resp;
    }

    private static CreditTransactionStatus wxTransaction() {
        List<CreditTransactionStatus> rows = GartetorDBHelper.getDatabaseHelper(RuntimeEnvironment.getApplication())
                .getRuntimeExceptionDao(CreditTransactionStatus.class).queryForEq("type", 3);
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }
}
