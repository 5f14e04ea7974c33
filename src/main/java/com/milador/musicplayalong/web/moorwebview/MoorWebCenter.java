/*
 * Shows a chat page in a web view built in code. The URL comes from an intent extra, and an intent
 * without one finishes the activity at once. Links open inside the same view, the page's title
 * replaces the empty action bar title, and back walks the page history first. The web view is
 * resumed, paused and destroyed with the activity and set to null on destroy, which is why the
 * later callbacks check it.
 */
package com.milador.musicplayalong.web.moorwebview;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.milador.lib.ui.GartetorActionBar;
import com.milador.lib.ui.MiladorActivity;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.growingio.android.sdk.agent.VdsAgent;
import com.umeng.analytics.MobclickAgent;

/**
 * Customer-service chat page (7moor web chat). The page URL comes in the "OpenUrl" extra; the
 * page title becomes the action bar title, and back walks the page history before closing.
 */
public class MoorWebCenter extends MiladorActivity {
    public static final String KEY_OPEN_URL = "OpenUrl";

    private WebView webView;
    private GartetorActionBar actionBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = ActionBarHelper.getGartetorActionBar(this, activityHelper, "", true, null);

        webView = new WebView(this);
        setContentView(webView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link loads in this same view instead of being handed to another app;
                // returning true marks the navigation as handled.
                view.loadUrl(url);
                return true;
            }
        });
        VdsAgent.setWebChromeClient(webView, new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The title lives in the action bar's centre area; it is set only when that view
                // is a TextView and the title is non-empty, so a blank title keeps the previous
                // one.
                View titleView = actionBar != null ? actionBar.getCenterAreaView(android.R.id.title) : null;
                if (titleView instanceof TextView && !TextUtils.isEmpty(title)) {
                    ((TextView) titleView).setText(title);
                }
            }
        });

        String url = getIntent().getStringExtra(KEY_OPEN_URL);
        // Without a URL there is nothing to show; the view already exists, so onDestroy still
        // destroys it.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The null check covers key events that arrive after onDestroy has cleared the view.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
