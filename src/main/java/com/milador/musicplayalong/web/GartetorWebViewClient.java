/*
 * Intercepts navigations to the app's own scheme and turns them into VIEW intents limited to this
 * package, leaving every other URL to the web view. Page start and finish events go to a
 * replaceable adapter, which may be null at any time, so each callback checks it first.
 */
package com.milador.musicplayalong.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app's web view client: gartetor: links in a page open the app's own screens (as VIEW
 * intents); page events are handed to an optional adapter.
 */
public class GartetorWebViewClient extends WebViewClient {

    public static final String APP_SCHEME = "gartetor";

    /**
     * Page events a screen wants to follow; override the ones needed.
     */
    public static class GartetorWebViewClientAdapter {
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        public void onPageFinished(WebView view, String url) {
        }
    }

    private GartetorWebViewClientAdapter adapter;

    public void setAdapter(GartetorWebViewClientAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // The comparison is case-sensitive, so a scheme written in upper case is not intercepted.
        if (APP_SCHEME.equals(uri.getScheme())) {
            Context context = view.getContext();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage(context.getPackageName());
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No screen of this version answers the link; the page stays.
            }
            // Returning true stops the web view from loading the app link itself, even when no
            // screen answered it.
            return true;
        }
        // false lets the web view load http and other links normally.
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (adapter != null) {
            adapter.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (adapter != null) {
            adapter.onPageFinished(view, url);
        }
    }
}
