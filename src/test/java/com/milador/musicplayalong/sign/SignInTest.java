/*
 * Tests the login screen's two ways in, phone plus verify code and email plus password, and the
 * refusals of both. Success is judged by the queued start of the home activity and by the user id
 * and token kept in SharedPrefManager. Failures are judged by the server's message in a toast and
 * by no start and no stored token.
 */
package com.milador.musicplayalong.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.milador.musicplayalong.AccountTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.home.GartetorHomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 1: sign in with phone and verify code, and with email and password. */
public class SignInTest extends AccountTestBase {

    @Test
    public void phoneAndVerifyCodeSignInOpensHome() {
        LoginActivity login = startApp();
        type(login, R.id.edit_number, "0912000001");
        click(login, R.id.btn_send_verify_code);
        // Waits until the server has issued a code for the number, then types that exact code.
        waitFor(() -> server.verifyCode("0912000001") != null);
        type(login, R.id.edit_code, server.verifyCode("0912000001"));
        click(login, R.id.btn_login);

        // Login is asynchronous. peekNextStartedActivity polls without removing the Intent, so
        // getNextStartedActivity below can still read it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(GartetorHomeActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("100001", SharedPrefManager.shared().getUserId());
        // The stored token must be one the server actually issued.
        assertTrue(server.state().tokens.containsKey(SharedPrefManager.shared().getTokenId()));
    }

    @Test
    public void emailAndPasswordSignInOpensHome() {
        LoginActivity login = signIn("amy@example.com", "amy-pass-1");

        assertEquals(GartetorHomeActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("100001", SharedPrefManager.shared().getUserId());
    }

    @Test
    public void signInOpensHomeInAClearedTask() {
        LoginActivity login = signIn("amy@example.com", "amy-pass-1");

        // Both flags must be set: the new task clears the old one, so Back from home cannot return
        // to the login screen.
        int flags = shadowOf(login).getNextStartedActivity().getFlags();
        assertTrue((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void wrongCodeOrPasswordIsRefusedWithTheServersMessage() {
        LoginActivity login = startApp();
        type(login, R.id.edit_number, "0912000001");
        click(login, R.id.btn_send_verify_code);
        waitFor(() -> server.verifyCode("0912000001") != null);
        // Builds a code that cannot match: if the server issued 000000 it types 111111, otherwise
        // 000000.
        type(login, R.id.edit_code, "000000".equals(server.verifyCode("0912000001")) ? "111111" : "000000");
        click(login, R.id.btn_login);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong or expired verify code.", ShadowToast.getTextOfLatestToast());

        // Clears the first toast so the next waitFor cannot pass on the old message.
        ShadowToast.reset();
        ((android.widget.RadioButton) login.findViewById(R.id.rb_password)).setChecked(true);
        type(login, R.id.edit_mail, "amy@example.com");
        type(login, R.id.edit_password, "not-amys");
        click(login, R.id.btn_login);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong password.", ShadowToast.getTextOfLatestToast());

        // Neither failure may queue an activity start or leave a token; the token may be either
        // null or empty.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(SharedPrefManager.shared().getTokenId() == null || SharedPrefManager.shared().getTokenId().isEmpty());
    }
}
