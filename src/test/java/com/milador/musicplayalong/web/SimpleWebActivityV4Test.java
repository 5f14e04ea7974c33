/*
 * Checks two web-page activities under Robolectric. The redeem page is opened through the redeem
 * link with a code and must load a URL built from the language, the signed-in token and the code.
 * An app link inside it must then start an intent that the package manager routes to the product
 * detail screen. The WeChat QR sign-in page must load a proxy URL. When it is sent a redirect
 * carrying a code, it must return that code with RESULT_OK and finish. Both tests read the
 * WebView's shadow for the last loaded URL and drive navigation by calling its WebViewClient
 * directly.
 */
package com.milador.musicplayalong.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.milador.musicplayalong.AppTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.StartTestSupport;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.product.ProductDetailActivityV3;
import com.milador.musicplayalong.sign.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static com.milador.musicplayalong.StartTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4, web pages: the redeem page and the WeChat QR sign-in page load their URLs, and app
 * links in them reach the app.
 */
public class SimpleWebActivityV4Test extends AppTestBase {

    @Test
    public void theRedeemPageLoadsTheCodeAndHandsAppLinksOn() {
        // Signing in first gives SharedPrefManager the token that the redeem URL embeds and that
        // the assertion below reads back.
        StartTestSupport.signInAsAmy(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        // The redeem link is the scheme string formatted with the code CREDIT20, so the activity
        // receives the code the way an outside link would hand it over.
        Intent redeem = new Intent(Intent.ACTION_VIEW,
                Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.scheme_redeem, "CREDIT20")));
        SimpleWebActivityV4 page = Robolectric.buildActivity(SimpleWebActivityV4.class, redeem).setup().get();
        WebView web = (WebView) page.findViewById(R.id.web_view);
        String token = SharedPrefManager.shared().getTokenId();
        assertEquals("http://app.redeem-site.example/" + GartetorUtils.getLanguage() + "/redeem/index/" + token + "/CREDIT20",
                shadowOf(web).getLastLoadedUrl());

        // The product detail link for product 103 is built from the same scheme resource the app
        // uses, so it is a link the app claims.
        String link = RuntimeEnvironment.getApplication().getString(R.string.scheme_product_detail, "103");
        // True from shouldOverrideUrlLoading means the page did not load the link itself and left
        // it to the app.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        // nextStarted gives the intent the page started in answer to the link.
        Intent opened = nextStarted(page);
        assertEquals(link, opened.getDataString());
        // Resolving the started intent through the package manager checks that the app's declared
        // activities route this link to ProductDetailActivityV3, not merely that some intent
        // carrying the link was sent.
        assertEquals(ProductDetailActivityV3.class.getName(), page.getPackageManager()
                .resolveActivity(opened, 0).activityInfo.name);
    }

    @Test
    public void theWeChatQrPageReturnsTheSignInCode() {
        // This page is built without an intent, so the sign-in URL it loads does not depend on any
        // incoming data.
        WeChatQRCodeWebActivity page = Robolectric.buildActivity(WeChatQRCodeWebActivity.class).setup().get();
        WebView web = findWebView(page);
        // Only the "weixinproxy" part of the loaded URL is checked, so the rest of the URL may
        // change without failing the test.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("weixinproxy"));

        // The redirect carries code=amy and state=123456 as query parameters. Returning true means
        // the page handles this URL itself instead of loading it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.login-site.example/?code=amy&state=123456"));
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The result intent's "code" extra must equal the code query parameter of the redirect,
        // "amy" here.
        assertEquals("amy", shadowOf(page).getResultIntent().getStringExtra("code"));
        assertTrue(page.isFinishing());
    }

    /**
     * Takes the first child of the content frame, which is the view the activity set as its
     * content. This works only while the WebView is that root view; any wrapping layout would make
     * the cast fail with a ClassCastException.
     */
    private static WebView findWebView(Activity activity) {
        android.view.ViewGroup content = (android.view.ViewGroup) activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }
}
