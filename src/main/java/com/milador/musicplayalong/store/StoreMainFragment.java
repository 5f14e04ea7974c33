/*
 * Shows the web store page in a WebView inside a pull-to-refresh layout. onCreateView builds the
 * page address from the build type, the current language and the stored token id, then loads it,
 * or loads a local error page when there is no network, and starts the refresh spinner. The
 * WebViewClient stops the spinner when any page finishes, shows the error page on main-frame load
 * errors, walks back through page history on the back key and passes app-scheme links to the
 * system. webPageUrl and errorPage are set in onCreateView and read later by the refresh listener
 * and displayNetworkError, so onCreateView must run first.
 */
package com.milador.musicplayalong.store;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.milador.lib.ui.MiladorBaseFragment;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.home.FragmentEventsManager;

public class StoreMainFragment extends MiladorBaseFragment implements FragmentEventsManager.ParentFragmentListener {

    /**
     * The first %s takes the language code and the second the token id, filled in by String.format
     * in onCreateView.
     */
    private static final String STORE_URL_RELEASE = "https://musicapp.example/%s/store/index/%s";
    private static final String STORE_URL_DEBUG = "https://test.musicapp.example/%s/store/index/%s";
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // Back is consumed only on key-down while the WebView has history. Otherwise the
            // default handling runs, so the host can still react to it.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                    view.canGoBack()) {
                view.goBack();
                return true;
            }
            return super.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            removeRefreshingProgress();
        }

        // This overload is only called on API 23 and later. Failed sub-resources such as images
        // keep the default handling, and only a failed main document replaces the page with the
        // error page.
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                displayNetworkError(view);
            } else {
                super.onReceivedError(view, request, error);
            }
        }

        // Links using the app's own scheme are handed to the system as VIEW intents
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("gartetor:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                Context context = view.getContext();
                context.startActivity(intent);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    };
    private String webPageUrl;
    private String errorPage;

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View storeLayout = inflater.inflate(R.layout.store_main_web_layout, container, false);
        SwipeRefreshLayout refresher = (SwipeRefreshLayout) storeLayout.findViewById(R.id.store_refresher);
        // Pull-to-refresh reloads the same saved address rather than the current page, so any
        // navigation inside the store is reset. When offline, the error page is loaded instead,
        // and its onPageFinished clears the spinner.
        refresher.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The fragment's current view is looked up at refresh time. If the view is
                        // already gone, the listener returns without touching the spinner.
                        View parent = StoreMainFragment.this.getView();
                        if (parent == null) {
                            return;
                        }
                        WebView storeWeb = (WebView) parent.findViewById(R.id.store_web);
                        if (AppUtils.isNetworkAvailable(getContext().getApplicationContext())) {
                            storeWeb.loadUrl(webPageUrl);
                        } else {
                            displayNetworkError(storeWeb);
                        }
                    }
                }
        );

        WebView storeWeb = (WebView) storeLayout.findViewById(R.id.store_web);
        storeWeb.setWebViewClient(webViewClient);

        WebSettings webSettings = storeWeb.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        // JavaScript is on for the store page, while file access is off. The error page is still
        // loaded through loadUrl in displayNetworkError.
        webSettings.setAllowFileAccess(false);

        String storeUrl;
        // Debuggable builds use the test host and release builds use the live one. Both share the
        // same path layout.
        if (AppUtils.isDebuggable(getContext())) {
            storeUrl = STORE_URL_DEBUG;
        } else {
            storeUrl = STORE_URL_RELEASE;
        }

        String lang = GartetorUtils.getLanguage();
        errorPage = GartetorUtils.webErrorPage(getContext().getApplicationContext());
        // The token id is read once, when the view is created. A token that changes later is only
        // picked up when the view is rebuilt.
        webPageUrl = String.format(storeUrl, lang, SharedPrefManager.shared().getTokenId());

        if (AppUtils.isNetworkAvailable(getContext().getApplicationContext())) {
            storeWeb.loadUrl(webPageUrl);
            // The spinner is only turned on for a real load. In the offline branch it stays off,
            // and the error page simply replaces the content.
            if (!refresher.isRefreshing()) {
                refresher.setRefreshing(true);
            }
        } else {
            displayNetworkError(storeWeb);
        }
        return storeLayout;
    }

    @Override
    public void onDestroyView() {
        // Removes the WebView and any other children from the refresher before the base class
        // tears down the view.
        View parent = getView();
        if (parent != null) {
            SwipeRefreshLayout refresher = (SwipeRefreshLayout) parent.findViewById(R.id.store_refresher);
            if (refresher != null) {
                refresher.removeAllViews();
            }
        }
        super.onDestroyView();
    }

    /**
     * onPageFinished can arrive after the view is destroyed, when getView() returns null, so that
     * case is ignored.
     */
    private void removeRefreshingProgress() {
        View parent = getView();
        if (parent == null) {
            return;
        }
        SwipeRefreshLayout refresher = (SwipeRefreshLayout) parent.findViewById(R.id.store_refresher);
        if (refresher.isRefreshing()) {
            refresher.setRefreshing(false);
        }
    }

    /**
     * Any load failure funnels here. It reuses the same WebView, so the error page enters its back
     * history like a normal page.
     */
    private void displayNetworkError(WebView webView) {
        webView.loadUrl(errorPage);
    }

    @Override
    public boolean onTabChange(String tagId) {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration and removal are paired across onAttach and onDetach. A null manager skips
        // both steps.
        FragmentEventsManager manager = FragmentEventsManager.getManager();
        if (manager != null) {
            manager.addParentFragmentListener(this);
        }
    }

    @Override
    public void onDetach() {
        FragmentEventsManager manager = FragmentEventsManager.getManager();
        if (manager != null) {
            manager.removeParentFragmentListener(this);
        }
        super.onDetach();
    }
}
