/*
 * Tests the forgotten-password flow, in which one button moves the reset screen through three
 * steps: send the code, check it, then save the new password. The helper brings a screen to the
 * second step. Each test reads the issued code from the server, so the tests do not depend on how
 * codes are made.
 */
package com.milador.musicplayalong.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.milador.musicplayalong.AccountTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 3: reset the password with a verify code. */
public class ResetPasswordActivityV2Test extends AccountTestBase {

    /** The reset screen from the sign-in screen, once it has had a code sent to the account. */
    private static ResetPasswordActivityV2 codeSentTo(String account) {
        LoginActivity login = startApp();
        click(login, R.id.tv_forget_password);
        ResetPasswordActivityV2 reset = next(login, ResetPasswordActivityV2.class);
        type(reset, R.id.edit_account, account);
        click(reset, R.id.btn_sign_up);
        // A non-null code proves the send request reached the server, so the code can now be read
        // and typed.
        waitFor(() -> server.verifyCode(account) != null);
        return reset;
    }

    @Test
    public void resetWithTheMailedCodeSetsTheNewPassword() {
        ResetPasswordActivityV2 reset = codeSentTo("amy@example.com");
        type(reset, R.id.edit_code, server.verifyCode("amy@example.com"));
        click(reset, R.id.btn_sign_up);
        // The title switching to the new-password prompt marks that the server accepted the code.
        // Typing earlier would fill the wrong step.
        waitFor(() -> reset.getString(R.string.enter_ur_new_pwd)
                .equals(((TextView) reset.findViewById(R.id.tv_title)).getText().toString()));
        type(reset, R.id.edit_password, "amy-new-pass");
        click(reset, R.id.btn_sign_up);

        waitFor(reset::isFinishing);
        // A successful reset also signs the member in.
        assertEquals("100001", SharedPrefManager.shared().getUserId());
        assertTrue(server.state().passwordMatches(server.state().members.get("100001"), "amy-new-pass"));
    }

    @Test
    public void wrongCodeIsRefusedWithTheServersMessage() {
        ResetPasswordActivityV2 reset = codeSentTo("0912000001");
        // Builds a code that cannot match the issued one: if the server issued 000000 it types
        // 111111, otherwise 000000.
        type(reset, R.id.edit_code, "000000".equals(server.verifyCode("0912000001")) ? "111111" : "000000");
        click(reset, R.id.btn_sign_up);

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong or expired verify code.", ShadowToast.getTextOfLatestToast());
        assertFalse(reset.isFinishing());
        // The old password still matches, so a refused code changes nothing.
        assertTrue(server.state().passwordMatches(server.state().members.get("100001"), "amy-pass-1"));
    }
}
