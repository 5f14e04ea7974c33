/*
 * Tests the home feature page built from the server's sections and the screens its entries open.
 * One test counts the sections, then follows the first section's "more" entry and the image
 * section into ProductListActivity and checks the products each shows. The other edits the member
 * into a VIP close to expiry, so a notice row appears, and follows its button to the chat web
 * page. Started Intents are taken with nextStarted or openNext and then launched with open.
 */
package com.milador.musicplayalong.special;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.milador.musicplayalong.AppTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.product.ProductListActivity;
import com.milador.musicplayalong.web.moorwebview.MoorWebCenter;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import server.State;

import static com.milador.musicplayalong.CatalogTestSupport.open;
import static com.milador.musicplayalong.CatalogTestSupport.openNext;
import static com.milador.musicplayalong.CatalogTestSupport.row;
import static com.milador.musicplayalong.CatalogTestSupport.rows;
import static com.milador.musicplayalong.CatalogTestSupport.signedInHome;
import static com.milador.musicplayalong.CatalogTestSupport.texts;
import static com.milador.musicplayalong.StartTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 and 6: the feature page (home's first tab) from the server, its sections and song list
 * opening ProductListActivity, and the customer-service chat entry.
 */
@Config(qualifiers = "w360dp-h1600dp")
public class FeaturePageTest extends AppTestBase {

    /**
     * Returns home's feature list after rows has laid out the given number of rows, so row lookups
     * in the tests find views.
     */
    private static RecyclerView featureList(GartetorHomeActivity home, int rows) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.list_view);
        rows(list, rows);
        return list;
    }

    @Test
    public void sectionsComeFromTheServerAndOpenTheirProducts() {
        GartetorHomeActivity home = signedInHome();
        // banners, then the three sections of the seed: products, a song list as text, an image link
        RecyclerView list = featureList(home, 4);
        // Exactly four rows: the banners and the three seeded sections.
        assertEquals(4, list.getAdapter().getItemCount());
        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.contains("New this week"));
        assertTrue(shown.toString(), shown.contains("Pop and film"));
        assertTrue(shown.toString(), shown.contains("Moonlight Sonata"));

        // "more" of the first section: all five of its products
        RecyclerView section = (RecyclerView) row(list, 1).findViewById(R.id.section_list_view);
        // The last item of the section's horizontal list is its "more" entry.
        row(section, section.getAdapter().getItemCount() - 1).performClick();
        Intent more = nextStarted(home);
        // The section id travels in the extra keyed by KEY_SECTION_ID, so the list screen loads
        // that section's products.
        assertEquals("S1", more.getStringExtra(ProductListActivity.KEY_SECTION_ID));
        ProductListActivity products = open(more, ProductListActivity.class);
        RecyclerView productList = (RecyclerView) products.findViewById(R.id.list_view);
        rows(productList, 5);
        assertEquals(5, productList.getAdapter().getItemCount());
        assertTrue(texts(row(productList, 4)).contains("Summer Pop"));

        // the image section links to a song list
        row(list, 3).performClick();
        ProductListActivity songs = openNext(home, ProductListActivity.class);
        RecyclerView songList = (RecyclerView) songs.findViewById(R.id.list_view);
        rows(songList, 2);
        assertEquals(2, songList.getAdapter().getItemCount());
        assertTrue(texts(row(songList, 0)).contains("River Flows"));
    }

    @Test
    public void expiryNoticeOpensTheChatPage() {
        // Holds the state object's monitor while editing the member, so the edit cannot interleave
        // with other code that locks the same object.
        synchronized (server.state()) {
            JsonObject amy = server.state().members.get("100001");
            amy.addProperty("IsVIP", "1");
            // Expiry is five days minus one minute away, for example 4 days 23 h 59 min, and the
            // notice is expected to show 5 for that remaining time.
            amy.addProperty("VIPExpireDate", State.date(System.currentTimeMillis() + 5L * 24 * 3600 * 1000 - 60000));
        }
        GartetorHomeActivity home = signedInHome();
        // Five rows this time, because the expiry notice is inserted at position 1, ahead of the
        // sections.
        RecyclerView list = featureList(home, 5);
        View notice = row(list, 1);
        assertTrue(texts(notice).toString(), texts(notice).toString().contains("5"));

        notice.findViewById(R.id.notice_button).performClick();
        Intent chat = nextStarted(home);
        String page = chat.getStringExtra("OpenUrl");
        // The chat URL carries the member number as clientId.
        assertTrue(page, page.contains("clientId=100001"));
        MoorWebCenter center = open(chat, MoorWebCenter.class);
        // The chat screen's WebView is the first child of its content view.
        WebView web = (WebView) ((ViewGroup) center.findViewById(android.R.id.content)).getChildAt(0);
        // The WebView must load exactly the URL passed in OpenUrl.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
    }
}
