/*
 * Tests the account-binding list of member 100001 and the phone-change screen it opens. Rows are
 * clicked through the adapter, and titles are read from freshly built row views. Binding changes
 * are checked in the member's MemberBinding array on the server. Results from the phone screen are
 * handed back to the list by hand, because Robolectric only records starts for a result.
 */
package com.milador.musicplayalong.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.milador.musicplayalong.AccountTestBase;
import com.milador.musicplayalong.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 4: account binding: social accounts and the phone number. */
public class BindingActivityV3Test extends AccountTestBase {

    @Test
    public void weiboIsBoundAndWeChatUnbound() {
        BindingActivityV3 binding = fromMeTab(openMeTab(), R.id.item_binding, BindingActivityV3.class);
        ListView list = binding.findViewById(R.id.list_view);
        // The list shows six rows once the member's bindings have loaded from the server.
        waitFor(() -> list.getAdapter().getCount() == 6);

        clickRow(list, 3); // Weibo, not bound: the phone is, so it binds
        // bound("3") finds the binding whose LoginType is "3", the login type that the Weibo row
        // creates, and waits until the server has stored it.
        waitFor(() -> bound("3") != null);
        clickRow(list, 5); // WeChat, bound: unbinds after the confirmation
        // Unbinding asks first, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> bound("5") == null);

        // A bound row's title is the platform name, a space, then bind_account_is_binding. The
        // title of an unbound row is the platform name alone.
        waitFor(() -> (binding.getString(R.string.bind_account_weibo_login) + " " + binding.getString(R.string.bind_account_is_binding))
                .equals(title(list, 3)));
        assertEquals(binding.getString(R.string.bind_account_wechat_login), title(list, 5));
    }

    @Test
    public void phoneIsChangedWithItsVerifyCode() {
        BindingActivityV3 binding = fromMeTab(openMeTab(), R.id.item_binding, BindingActivityV3.class);
        ListView list = binding.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter().getCount() == 6);
        // Row 0 is the phone row, and clicking it opens the phone screen for a result.
        clickRow(list, 0);
        BindOrChangePhoneActivity phone = next(binding, BindOrChangePhoneActivity.class);

        type(phone, R.id.edit_number, "0912000077");
        click(phone, R.id.btn_send_verify_code);
        waitFor(() -> server.verifyCode("0912000077") != null);
        type(phone, R.id.edit_code, server.verifyCode("0912000077"));
        click(phone, R.id.btn_sign_up);

        waitFor(phone::isFinishing);
        assertEquals("0912000077", server.state().members.get("100001").get("Phone").getAsString());
        // Passes the phone screen's result to the binding list so the list shows the new number in
        // row 0.
        shadowOf(binding).receiveResult(shadowOf(binding).getNextStartedActivityForResult().intent,
                shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());
        assertEquals(binding.getString(R.string.bind_account_mobile_login) + " "
                + binding.getString(R.string.bind_account_is_binding_platform, "0912000077"), title(list, 0));
    }

    @Test
    public void malformedChinaMobileNumberIsRefused() {
        BindingActivityV3 binding = fromMeTab(openMeTab(), R.id.item_binding, BindingActivityV3.class);
        ListView list = binding.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter().getCount() == 6);
        clickRow(list, 0);
        BindOrChangePhoneActivity phone = next(binding, BindOrChangePhoneActivity.class);
        // the country list comes in the background; until then only the local default is offered
        waitFor(() -> {
            // Each poll opens and dismisses the country dialog and succeeds once it lists more
            // than the single default.
            click(phone, R.id.country_code);
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            shown.dismiss();
            return shown.getListView().getAdapter().getCount() > 1;
        });
        click(phone, R.id.country_code);
        AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
        int china = 0;
        // Scans from the top for the first country entry whose text contains "China".
        while (!String.valueOf(countries.getListView().getAdapter().getItem(china)).contains("China")) {
            china++;
        }
        // Checks that entry and confirms, after which the field shows +86.
        countries.getListView().setItemChecked(china, true);
        countries.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "+86".equals(((TextView) phone.findViewById(R.id.country_code)).getText().toString()));

        // Five digits fail the phone check for the chosen country. The screen refuses them before
        // any request, whatever code is typed.
        type(phone, R.id.edit_number, "12345");
        type(phone, R.id.edit_code, "123456");
        click(phone, R.id.btn_sign_up);
        settle();

        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertFalse(phone.isFinishing());
        // The member's phone is still the seeded number, so nothing reached the server.
        assertEquals("0912000001", server.state().members.get("100001").get("Phone").getAsString());
    }

    private static void clickRow(ListView list, int position) {
        // Clicks with a freshly built row view and uses the position as the item id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String title(ListView list, int position) {
        // Builds a new row view from the adapter, so the title reflects the adapter's current data
        // even for rows that are not laid out on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_bind_title)).getText().toString();
    }

    /** The member's binding of that type (LoginType), or null. */
    private static String bound(String type) {
        // Scans the member's MemberBinding array and returns the Account of the first entry whose
        // LoginType equals the given string.
        for (JsonElement b : server.state().members.get("100001").getAsJsonArray("MemberBinding")) {
            JsonObject o = b.getAsJsonObject();
            if (type.equals(o.get("LoginType").getAsString())) {
                return o.get("Account").getAsString();
            }
        }
        return null;
    }
}
