/*
 * Opens a web page whose title and address arrive as URL-encoded query parameters of the launching
 * intent's data URI. It builds on the base web activity with pull-to-refresh switched off. Back
 * steps through the page history before leaving the screen.
 */
package com.milador.musicplayalong.web;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.GartetorUtils;

/**
 * A plain web page opened by a link (R.string.pattern_simple_web_uri): its query holds the title
 * and the page's URL, each URL-encoded.
 */
public class SimpleWebActivityV3 extends GartetorWebViewActivity {

    private static final String KEY_TITLE = "title";
    private static final String KEY_URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        swipeRefresher.setEnabled(false);

        // Both stay null when the intent carries no data URI, which leaves an empty title and a
        // blank page.
        String title = null;
        String url = null;
        Uri uri = getIntent().getData();
        if (uri != null) {
            title = GartetorUtils.decodeURLSpaceString(uri.getQueryParameter(KEY_TITLE));
            url = GartetorUtils.decodeURLSpaceString(uri.getQueryParameter(KEY_URL));
        }

        ActionBarHelper.getGartetorActionBarSingleLineTitle(this, activityHelper,
                TextUtils.isEmpty(title) ? "" : title, true, null);

        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous page while there is one, so only back on the first page closes
        // the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
