/*
 * Base activity for web pages. onCreate builds the web view with JavaScript and overview-mode
 * settings and installs the shared client, whose page-finished callback stops the pull-to-refresh
 * spinner. It attaches a JavaScript bridge only if a subclass supplies one. Subclasses call
 * super.onCreate first and can then use webView and swipeRefresher, for example to load a URL or
 * turn refresh off. Lifecycle calls are passed on to the web view and to analytics.
 */
package com.milador.musicplayalong.web;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.milador.lib.ui.MiladorActivity;
import com.milador.musicplayalong.R;
import com.umeng.analytics.MobclickAgent;

/**
 * Base of the app's web pages: a web view under a pull-to-refresh, with JavaScript, the page's
 * JavaScript bridge (named "gartetor") and gartetor: links opening the app's screens.
 */
public class GartetorWebViewActivity extends MiladorActivity {

    protected static final String JS_INTERFACE_NAME = "gartetor";

    protected WebView webView;
    protected SwipeRefreshLayout swipeRefresher;
    protected GartetorWebViewClient webViewClient;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gartetor_web_view_layout);

        swipeRefresher = (SwipeRefreshLayout) findViewById(R.id.swipe_refresher);
        webView = (WebView) findViewById(R.id.web_view);

        webViewClient = new GartetorWebViewClient();
        // Ending the spinner when a page finishes ties each pull-to-refresh reload to the end of
        // its load.
        webViewClient.setAdapter(new GartetorWebViewClient.GartetorWebViewClientAdapter() {
            @Override
            public void onPageFinished(WebView view, String url) {
                swipeRefresher.setRefreshing(false);
            }
        });
        webView.setWebViewClient(webViewClient);
        VdsAgent.setWebChromeClient(webView, new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // This hook is queried once, during onCreate, so a bridge cannot be added through it
        // later.
        Object jsInterface = setJavascriptInterface();
        if (jsInterface != null) {
            webView.addJavascriptInterface(jsInterface, JS_INTERFACE_NAME);
        }

        swipeRefresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
    }

    /**
     * The object the page may call through window.gartetor; null for none.
     */
    protected Object setJavascriptInterface() {
        return null;
    }

    /**
     * Runs a JavaScript statement in the page, e.g. "b2cShareLog()".
     */
    protected void jsMethod(final String script) {
        // evaluateJavascript must run on the UI thread, while JavaScript bridge callbacks arrive
        // on a background thread, so the call is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.evaluateJavascript(script, null);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        webView.onPause();
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Clearing the adapter first keeps late page events from touching the refresher of a
        // destroyed screen.
        webViewClient.setAdapter(null);
        webView.destroy();
        super.onDestroy();
    }
}
