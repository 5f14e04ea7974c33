/*
 * Robolectric tests for the VIP status screen and the gift flow, run against the test server that
 * AccountTestBase provides. They check both what the signed-in member sees and what the server
 * records. The gift test chains screens: a link opens the gifts list, claiming a gift adds credits
 * on the server, and tapping the claimed gift opens the credits screen, whose balance and history
 * reflect the claim.
 */
package com.milador.musicplayalong.user;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milador.musicplayalong.AccountTestBase;
import com.milador.musicplayalong.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 9: VIP status, credit balance and history, gifts. */
public class CreditsGiftsAndVipTest extends AccountTestBase {

    @Test
    public void vipStatusShowsTheMemberAndThePlansToOrder() {
        VipStatusActivity vip = fromMeTab(openMeTab(), R.id.item_vip_status, VipStatusActivity.class);
        ViewGroup plans = vip.findViewById(R.id.subscription_item_list);
        // The plan list fills asynchronously. The test waits for both plan rows and for the
        // progress bar to be gone, because reading child 1 any earlier could pick up a loading row
        // instead of the yearly plan.
        waitFor(() -> plans.getChildCount() == 2 && plans.findViewById(R.id.progress_bar) == null);

        assertEquals("Amy", text(vip.findViewById(R.id.label_headline)));
        assertEquals(vip.getString(R.string.mine_label_no_vip), text(vip.findViewById(R.id.vip_status)));
        // The member starts with 30 credits, and the gift test below adds 10 to this balance.
        assertEquals(vip.getString(R.string.mine_label_credit, 30), text(vip.findViewById(R.id.credit_count)));
        View year = plans.getChildAt(1);
        assertEquals("VIP one year", text(year.findViewById(R.id.title)));
        assertEquals("US$39.99", text(year.findViewById(R.id.price)));
        assertEquals("US$59.88", text(year.findViewById(R.id.old_price)));
        assertEquals(vip.getString(R.string.vip_status_button_order), ((Button) year.findViewById(R.id.button)).getText().toString());
        // The first plan has no tag, so its tag view must be hidden rather than shown empty.
        assertEquals(View.GONE, plans.getChildAt(0).findViewById(R.id.tag).getVisibility());
    }

    @Test
    public void receivedGiftGoesToTheCreditsAndItsHistory() {
        openMeTab();
        // the gift's notification links to the gifts
        MyGiftsActivityV3 gifts = openLink(RuntimeEnvironment.getApplication().getString(R.string.scheme_my_gifts), MyGiftsActivityV3.class);
        LinearLayout received = gifts.findViewById(R.id.received_list);
        waitFor(() -> received.getChildCount() == 1);
        View gift = received.getChildAt(0);
        assertEquals("10 credits", text(gift.findViewById(R.id.title)));

        // The server is checked only after the row's status view appears, which marks the claim as
        // finished.
        gift.findViewById(R.id.receive_button).performClick();
        waitFor(() -> received.getChildAt(0).findViewById(R.id.status).getVisibility() == View.VISIBLE);
        // The balance is 30 starting credits plus the 10 from the gift, giving 40.
        assertEquals(40, server.credits("100001"));

        // the received gift opens the credits
        received.getChildAt(0).performClick();
        MyCreditActivityV3 credits = next(gifts, MyCreditActivityV3.class);
        LinearLayout history = credits.findViewById(R.id.purchase_history);
        waitFor(() -> history.getChildCount() == 1);
        // This screen shows the bare number, while the status screen formats it with
        // mine_label_credit.
        assertEquals("40", text(credits.findViewById(R.id.credit_count)));
        assertEquals("10 credits", text(history.getChildAt(0).findViewById(R.id.item_title)));
    }


    /**
     * Casts without a check, so pointing it at a view that is not a TextView throws
     * ClassCastException.
     */
    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }
}
