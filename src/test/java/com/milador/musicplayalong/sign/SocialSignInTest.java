/*
 * Tests social sign-in from the login screen. A Weibo or Facebook account that the server does not
 * know opens the binding screen, which must attach a phone through a verify code before home
 * opens. WeChat goes through a QR web page started for a result. The test builds that page itself,
 * feeds its WebViewClient the redirect URL carrying the code, and hands the page's result back to
 * the login screen by hand.
 */
package com.milador.musicplayalong.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.milador.musicplayalong.AccountTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.web.WeChatQRCodeWebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 2: social sign-in through the UMeng stand-in; a new social user binds a phone number; WeChat
 * without its app signs in through the QR page.
 */
public class SocialSignInTest extends AccountTestBase {

    @Test
    public void newWeiboUserBindsAPhoneAndIsSignedIn() {
        LoginActivity login = startApp();
        click(login, R.id.btn_weibo);
        BindAcountActivityV2 bind = next(login, BindAcountActivityV2.class);
        // The social id handed to the binding screen is the one the server must later store on the
        // new member under SoacilID.
        String weiboId = bind.getIntent().getStringExtra("socialId");

        type(bind, R.id.edit_number, "0912000009");
        click(bind, R.id.btn_send_verify_code);
        waitFor(() -> server.verifyCode("0912000009") != null);
        type(bind, R.id.edit_code, server.verifyCode("0912000009"));
        click(bind, R.id.btn_sign_up);

        waitFor(() -> shadowOf(bind).peekNextStartedActivity() != null);
        assertEquals(GartetorHomeActivity.class.getName(),
                shadowOf(bind).getNextStartedActivity().getComponent().getClassName());
        // The member is looked up by the user id the app stored, so this checks the member that
        // the app actually signed in.
        JsonObject member = server.state().members.get(SharedPrefManager.shared().getUserId());
        assertEquals("0912000009", member.get("Phone").getAsString());
        assertEquals(weiboId, member.get("SoacilID").getAsString());
    }

    @Test
    public void weChatQrPageCodeSignsInTheBoundMember() {
        LoginActivity login = startApp();
        click(login, R.id.btn_wechat);
        // WeChat is started for a result, and Robolectric only records that start, so the Intent
        // is taken from the shadow.
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(WeChatQRCodeWebActivity.class.getName(), request.intent.getComponent().getClassName());
        // Builds and starts the QR page from the same Intent the login screen sent.
        WeChatQRCodeWebActivity page = Robolectric.buildActivity(WeChatQRCodeWebActivity.class, request.intent).setup().get();
        WebView web = findWebView(page.getWindow().getDecorView());
        // WeChat's page redirects with the code once the QR code is scanned (code "amy": Amy's WeChat)
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.login-site.example/?code=amy&state=123456");
        // Delivers the page's result code and Intent to the login screen, as finishing the page
        // would on a device.
        shadowOf(login).receiveResult(request.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        // Home opens once the code has signed Amy in (the QR page's own start may still be queued).
        waitFor(() -> {
            // getNextStartedActivity removes what it returns, so each poll discards any queued
            // start that is not home, such as the QR page's own.
            Intent next = shadowOf(login).getNextStartedActivity();
            return next != null && GartetorHomeActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertEquals("100001", SharedPrefManager.shared().getUserId());
    }

    @Test
    public void bindingWithAWrongCodeIsRefused() {
        LoginActivity login = startApp();
        click(login, R.id.btn_facebook);
        BindAcountActivityV2 bind = next(login, BindAcountActivityV2.class);
        type(bind, R.id.edit_number, "0912000009");
        click(bind, R.id.btn_send_verify_code);
        waitFor(() -> server.verifyCode("0912000009") != null);
        type(bind, R.id.edit_code, "000000".equals(server.verifyCode("0912000009")) ? "111111" : "000000");
        click(bind, R.id.btn_sign_up);

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server's message is shown and no start is queued, so the refused binding leaves the
        // user on the binding screen.
        assertEquals("Wrong or expired verify code.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(bind).getNextStartedActivity());
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null if the
     * tree has none.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWebView(g.getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }
}
