/*
 * Checks that the transaction history screen shows the signed-in member's orders as the server
 * holds them. The first test makes a credit purchase and a product purchase through the payment
 * APIs and marks only the credit one paid. It then opens the history from the home screen's mine
 * tab and reads each row's title, status and serial number. The second test holds the server's
 * state lock while the screen starts and pauses, so the reply can only arrive after the screen has
 * left the foreground, and it expects the list to fill once the screen resumes.
 */
package com.milador.musicplayalong.redeem;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.milador.musicplayalong.LibraryTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.widget.TransactionItemView;
import com.milador.musicplayalong.home.GartetorHomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

/**
 * Job 8: the transaction history lists the member's orders from the server, newest first.
 */
public class TransactionHistoryActivityTest extends LibraryTestBase {

    @Test
    public void theMembersOrdersAreListedWithTheirState() {
        GartetorHomeActivity home = signInAndOpenHome();
        // The merchant trade number in the reply identifies this order. It is used both to mark
        // the order paid and to match the row's serial text.
        String first = post("api/AllPay/BuyCredit", "{\"IAPType\":\"A0010\"}").getAsJsonObject().get("MerchantTradeNo").getAsString();
        post("api/WxPay/BuyProduct", "{\"ProductIDs\":\"103\"}");
        server.markOrderPaid(first);

        FragmentTabHost tabs = (FragmentTabHost) home.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(GartetorHomeActivity.INDEX_MINE);
        waitFor(() -> home.findViewById(R.id.item_redeem_history) != null);
        home.findViewById(R.id.item_redeem_history).performClick();
        TransactionHistoryActivity history = next(home, TransactionHistoryActivity.class);
        RecyclerView list = (RecyclerView) history.findViewById(R.id.list_view);
        // The test waits for both the adapter count and the attached children. Without the second,
        // text() could dereference a null view holder for a row that has not been laid out.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        // Position 0 is the song bought second and position 1 is the credits bought first, which
        // is newest-first order.
        assertEquals("Minute Waltz", text(list, 0, R.id.title_text));
        assertEquals("Unpaid", text(list, 0, R.id.status_text));
        assertEquals("10 credits", text(list, 1, R.id.title_text));
        assertEquals("Paid", text(list, 1, R.id.status_text));
        assertEquals(first, text(list, 1, R.id.sn_text));
    }

    @Test
    public void aPageThatArrivesWhileTheScreenIsAwayIsLoadedOnReturn() {
        GartetorHomeActivity home = signInAndOpenHome();
        post("api/WxPay/BuyProduct", "{\"ProductIDs\":\"103\"}");
        ActivityController<TransactionHistoryActivity> controller;
        // the server answers only once the screen has been left
        synchronized (server.state()) {
            controller = Robolectric.buildActivity(TransactionHistoryActivity.class,
                    new Intent(home, TransactionHistoryActivity.class)).setup().pause();
        }
        settle();
        controller.resume();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.list_view);
        waitFor(() -> rows(list).toString().contains("Minute Waltz"));
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that has no laid-out row, so
     * callers wait for the children before calling this.
     */
    private static String text(RecyclerView list, int position, int id) {
        TransactionItemView row = (TransactionItemView) list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
