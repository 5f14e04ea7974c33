/*
 * Tests the store tab: switching to it loads a web page whose URL is built from the host, the
 * language and the stored token. The page's WebViewClient keeps ordinary links inside the page and
 * answers true for the app's own scheme links, starting the screen each one names. Each started
 * screen is checked with openNext.
 */
package com.milador.musicplayalong.store;

import android.support.v4.app.FragmentTabHost;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.AppTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.product.ProductDetailActivityV3;
import com.milador.musicplayalong.product.ProductListActivity;
import com.milador.musicplayalong.search.SearchActivityV3;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import static com.milador.musicplayalong.CatalogTestSupport.openNext;
import static com.milador.musicplayalong.CatalogTestSupport.signedInHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2: the store tab loads its page for the user's language and token, and the page's
 * gartetor: links open the screens they name.
 */
public class StoreTabTest extends AppTestBase {

    @Test
    public void storePageLoadsAndItsAppLinksOpenScreens() {
        GartetorHomeActivity home = signedInHome();
        FragmentTabHost tabs = (FragmentTabHost) home.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(GartetorHomeActivity.INDEX_STORE);
        // Idles the main looper so the tab's fragment is created and its page load runs before the
        // URL is read.
        ShadowLooper.idleMainLooper();

        WebView page = (WebView) home.findViewById(R.id.store_web);
        // Debuggable builds use the test host, so the expected URL follows the same choice the app
        // makes.
        String host = AppUtils.isDebuggable(home) ? "https://test.musicapp.example/" : "https://musicapp.example/";
        assertEquals(host + GartetorUtils.getLanguage() + "/store/index/" + SharedPrefManager.shared().getTokenId(),
                shadowOf(page).getLastLoadedUrl());

        WebViewClient client = shadowOf(page).getWebViewClient();
        // other links stay in the page
        assertFalse(client.shouldOverrideUrlLoading(page, host + "en/store/item/101"));
        assertNull(shadowOf(home).getNextStartedActivity());

        // The link is built from the app's scheme resource with product 102. true means the app
        // handled it by starting the detail screen.
        assertTrue(client.shouldOverrideUrlLoading(page, home.getString(R.string.scheme_product_detail, "102")));
        ProductDetailActivityV3 detail = openNext(home, ProductDetailActivityV3.class);
        // The product id reaches the detail screen as the last path segment of its Intent data.
        assertEquals("102", detail.getIntent().getData().getLastPathSegment());

        assertTrue(client.shouldOverrideUrlLoading(page, home.getString(R.string.scheme_section_product_list, "S2")));
        openNext(home, ProductListActivity.class);

        // The search scheme takes two arguments, here "canon" and "3".
        assertTrue(client.shouldOverrideUrlLoading(page, home.getString(R.string.scheme_search, "canon", "3")));
        openNext(home, SearchActivityV3.class);
    }
}
