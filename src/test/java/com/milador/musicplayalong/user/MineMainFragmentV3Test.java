/*
 * Drives the home screen's me tab through the shared account base. Each test opens the tab for the
 * signed-in member, then does one of three things: reads its labels, opens the profile from the
 * avatar icon and signs out, or changes server state before returning to the tab. Views are polled
 * with waitFor because member data arrives after the screen starts. Assertions then check both the
 * screen and the stored sign-in state.
 */
package com.milador.musicplayalong.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.milador.musicplayalong.AccountTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.sign.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: the "me" tab shows the signed-in member; signing out turns it back to sign-in. */
public class MineMainFragmentV3Test extends AccountTestBase {

    @Test
    public void meTabShowsTheMember() {
        GartetorHomeActivity home = openMeTab();
        TextView name = home.findViewById(R.id.label_headline);
        // The name is filled in after the tab opens, so the test polls for it. The credit and VIP
        // labels are only read after that point.
        waitFor(() -> "Amy".equals(name.getText().toString()));

        // The credit label must be the format string filled with 30, the count this member is
        // expected to have.
        assertEquals(home.getString(R.string.mine_label_credit, 30), ((TextView) home.findViewById(R.id.credit_count)).getText().toString());
        assertEquals(home.getString(R.string.mine_label_no_vip), ((TextView) home.findViewById(R.id.vip_status)).getText().toString());
    }

    @Test
    public void signOutReturnsToSignIn() {
        GartetorHomeActivity home = openMeTab();
        MyProfileActivityV3 profile = fromMeTab(home, R.id.label_icon, MyProfileActivityV3.class);
        click(profile, R.id.sign_out_button);
        // Confirming the sign-out dialog finishes the profile with RESULT_OK and clears both the
        // saved token and the stored user.
        clickDialogButton(android.R.id.button2);
        waitFor(profile::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertTrue(TextUtils.isEmpty(SharedPrefManager.shared().getTokenId()));
        assertNull(UserUtils.getUser(profile));

        // back on the "me" tab, which offers to sign in
        comeBack(home);
        TextView name = home.findViewById(R.id.label_headline);
        // With no member signed in, the headline shows the sign-in label instead of a name, and
        // clicking it opens LoginActivity.
        waitFor(() -> home.getString(R.string.mine_label_sign_in).equals(name.getText().toString()));
        click(home, R.id.label_headline);
        next(home, LoginActivity.class);
    }

    @Test
    public void anEndedSignInAsksToSignInAgainOverTheScreenInFront() {
        GartetorHomeActivity home = openMeTab();
        MyProfileActivityV3 profile = fromMeTab(home, R.id.label_icon, MyProfileActivityV3.class);
        // The server state is locked while its token set is emptied, so code synchronizing on the
        // same object sees the change whole. The tab's next load is then refused.
        synchronized (server.state()) {
            server.state().tokens.clear(); // the server has ended the sign-in
        }
        // back on the "me" tab, which loads the member again: the server refuses the token
        back(profile, home);
        String title = home.getString(R.string.sign_dialog_relogin_title);
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A null or dismissed dialog counts as no match. The wait ends only when the showing
            // dialog's title view reads the relogin title.
            View shown = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.dialog_title);
            return shown instanceof TextView && title.equals(((TextView) shown).getText().toString());
        });

        clickDialogButton(android.R.id.button2); // sign in
        next(home, LoginActivity.class);
    }
}
