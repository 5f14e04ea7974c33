/*
 * Robolectric tests of the product detail screen, reached either from the signed-in home feature
 * list or by a deep-link intent that open() builds from a scheme string. loaded() holds each test
 * until the detail root is visible. status() turns the bottom bar's text back into one of four
 * string resource ids. Between @Before and @After a static ShadowMediaPlayer listener collects
 * every MediaPlayer the app creates, so the trial check can inspect the first one. The server,
 * waitFor and settle come from AppTestBase, and server.state() is read under its own lock.
 */
package com.milador.musicplayalong.product;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.milador.musicplayalong.AppTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.home.GartetorHomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static com.milador.musicplayalong.CatalogTestSupport.openNext;
import static com.milador.musicplayalong.CatalogTestSupport.row;
import static com.milador.musicplayalong.CatalogTestSupport.rows;
import static com.milador.musicplayalong.CatalogTestSupport.signedInHome;
import static com.milador.musicplayalong.CatalogTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5: product detail from the feature page: info, songs, preview sheets, recommendations,
 * the trial MP3, favourite through the playlist picker, share; the bottom bar's status rules.
 */
@Config(qualifiers = "w360dp-h1600dp")
public class ProductDetailTest extends AppTestBase {
    /**
     * Filled in creation order by the listener set in listenForPlayers. JUnit builds a fresh
     * instance for each test, so the list starts empty and index 0 is the first player created
     * during that test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void listenForPlayers() {
        // The create listener is static on ShadowMediaPlayer, so it must be registered per test to
        // point at this instance's list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void stopListeningForPlayers() {
        // Clearing the static listener stops later tests from adding players to this finished
        // test's list.
        ShadowMediaPlayer.setCreateListener(null);
    }

    private static ProductDetailActivityV3 loaded(final ProductDetailActivityV3 detail) {
        // The callable yields null while the root is hidden, which waitFor treats as not yet
        // ready, and true once the root is VISIBLE.
        waitFor(() -> detail.findViewById(R.id.product_detail_root).getVisibility() == View.VISIBLE ? true : null);
        return detail;
    }

    private static String text(ProductDetailActivityV3 detail, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsTheProductPlaysItsTrialFavouritesAndShares() {
        GartetorHomeActivity home = signedInHome();
        RecyclerView feature = (RecyclerView) home.findViewById(R.id.list_view);
        rows(feature, 2);
        // Row 1 of the feature list holds a section with its own nested list. Its first row is the
        // product whose detail is checked below.
        RecyclerView section = (RecyclerView) row(feature, 1).findViewById(R.id.section_list_view);
        row(section, 0).performClick();
        ProductDetailActivityV3 detail = loaded(openNext(home, ProductDetailActivityV3.class));

        assertEquals("Moonlight Sonata", text(detail, R.id.product_name));
        assertEquals("Beethoven", text(detail, R.id.product_author));
        assertEquals("60", text(detail, R.id.speed_text));
        assertTrue(texts(detail.findViewById(R.id.product_tag_container)).contains("Classical"));
        // Exactly one preview sheet is expected for this product.
        assertEquals(1, ((RecyclerView) detail.findViewById(R.id.product_preview_list)).getAdapter().getItemCount());
        // other classical pieces are recommended
        assertTrue(texts(detail.findViewById(R.id.recommend_list)).contains("Canon in D"));
        // Amy owns it: it downloads
        assertEquals(detail.getString(R.string.prod_detail_button_download), text(detail, R.id.product_status_text));

        // the trial plays, and a second tap stops it
        String trial = server.url() + "files/audio/trial-101.mp3";
        // Registers a 30000 ms duration and a zero preparation delay for this exact data source,
        // so the shadow player has media to prepare when the app sets that URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(trial), new ShadowMediaPlayer.MediaInfo(30000, 0));
        detail.findViewById(R.id.product_trail_text).performClick();
        // Waits until the app has created a player and started it. Only the first player is
        // checked.
        waitFor(() -> !players.isEmpty() && players.get(0).isPlaying() ? true : null);
        assertEquals(DataSource.toDataSource(trial), shadowOf(players.get(0)).getDataSource());
        detail.findViewById(R.id.product_trail_text).performClick();
        // END is the shadow state after release(), so the second tap must release the player, not
        // just pause it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        // add to playlist: the picker's favourite row makes it a favourite on the server
        detail.findViewById(R.id.add_to_play_list).performClick();
        PlaylistAddActivityV3 picker = openNext(detail, PlaylistAddActivityV3.class);
        final RecyclerView choices = (RecyclerView) picker.findViewById(R.id.list_view);
        // The picker fills asynchronously. The test waits until row 1 exists and has view type 4,
        // which it treats as the favourite row.
        waitFor(() -> choices.getAdapter().getItemCount() >= 2 && choices.getAdapter().getItemViewType(1) == 4 ? true : null);
        row(choices, 1).performClick();
        picker.findViewById(R.id.confirm_button).performClick();
        waitFor(() -> {
            // The server mutates its state on another thread, so reads take the same lock.
            synchronized (server.state()) {
                // Succeeds once member 100001's favourites map has key 101.
                return server.state().favorites("100001").containsKey("101") ? true : null;
            }
        });

        // share: the board's copy-link puts the product's link on the clipboard
        detail.findViewById(R.id.product_share).performClick();
        // The share board is whichever dialog was shown last.
        AlertDialog board = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = board.getListView();
        // Scans every board item and clicks each one whose text equals the copy-link label.
        for (int i = 0; i < items.getCount(); i++) {
            if (detail.getString(R.string.share_copy_link).equals(items.getItemAtPosition(i).toString())) {
                shadowOf(items).performItemClick(i);
            }
        }
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard text doubles as the failure message, so a wrong link is printed when the
        // assert fails.
        assertTrue(clipboard.getText().toString(), clipboard.getText().toString().endsWith("/101"));
    }

    @Test
    public void aPackageListsItsSongsAndOpensThem() {
        signedInHome();
        // Package 201 is opened directly by link, with no trip through the home screen.
        ProductDetailActivityV3 detail = loaded(open("package", "201"));
        // The total label is the format string filled with 3, matching the three songs listed
        // below.
        assertEquals(detail.getString(R.string.prod_detail_package_total, 3), text(detail, R.id.package_product_total));
        RecyclerView songs = (RecyclerView) detail.findViewById(R.id.product_package_single_list_view);
        assertEquals(3, songs.getAdapter().getItemCount());
        // The title is read before the click so the new detail screen can be compared with the row
        // that was tapped.
        View second = row(songs, 1);
        String title = ((TextView) second.findViewById(R.id.item_product_name)).getText().toString();
        second.performClick();
        ProductDetailActivityV3 song = loaded(openNext(detail, ProductDetailActivityV3.class));
        assertEquals(title, text(song, R.id.product_name));
    }

    @Test
    public void theBottomBarFollowsWhatTheMemberMayDo() {
        signedInHome();
        // Amy: owned, priced, free
        assertEquals(R.string.prod_detail_button_download, status("101"));
        // Product 103 is priced and not owned, so it shows purchase. Product 104 is free.
        assertEquals(R.string.prod_status_text_purchase, status("103"));
        assertEquals(R.string.prod_detail_button_free_download, status("104"));
        // Cleo is VIP: a VIP song downloads as VIP, a song outside VIP is still bought
        SharedPrefManager.shared().setTokenId(server.token("100003"));
        assertEquals(R.string.prod_status_text_vip_download, status("102"));
        // VIP status does not cover 103, so it still shows purchase.
        assertEquals(R.string.prod_status_text_purchase, status("103"));
    }

    @Test
    public void anotherProductBoughtDoesNotDownloadTheShownOne() {
        signedInHome();
        ProductDetailActivityV3 detail = loaded(open("product", "101"));
        // what the screen asked for on opening is not what the test looks for
        while (shadowOf(detail.getApplication()).getNextStartedService() != null) {
            continue;
        }

        // Amy gets another song: the app announces it with that song's id
        LocalBroadcastManager.getInstance(detail).sendBroadcast(
                new Intent("com.milador.musicplayalong.action.PRODUCT_ADDED").putExtra("extra_product_id", "104"));
        // Lets the broadcast and any work it queues run before the queue is read again.
        settle();

        for (Intent started; (started = shadowOf(detail.getApplication()).getNextStartedService()) != null; ) {
            // Fails only for a download-start intent whose product id is 101, the product on
            // screen. Services for other products are allowed.
            assertFalse("the shown product's download started", "gartetor_download_action_start".equals(started.getAction())
                    && "101".equals(started.getStringExtra("gartetor_extra_download_product_id")));
        }
        assertEquals(detail.getString(R.string.prod_detail_button_download), text(detail, R.id.product_status_text));
    }

    /**
     * Returns 0 when the text matches none of the four labels. That fails any assertEquals against
     * a real resource id.
     */
    private static int status(String productId) {
        ProductDetailActivityV3 detail = loaded(open("product", productId));
        String shown = text(detail, R.id.product_status_text);
        // The first label equal to the shown text wins.
        for (int id : new int[]{R.string.prod_detail_button_download, R.string.prod_status_text_purchase,
                R.string.prod_detail_button_free_download, R.string.prod_status_text_vip_download}) {
            if (detail.getString(id).equals(shown)) {
                return id;
            }
        }
        return 0;
    }

    private static ProductDetailActivityV3 open(String type, String id) {
        Context app = RuntimeEnvironment.getApplication();
        // Any type other than "package" uses the product-detail scheme.
        int scheme = "package".equals(type) ? R.string.scheme_package_detail : R.string.scheme_product_detail;
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(scheme, id)));
        link.setClass(app, ProductDetailActivityV3.class);
        // setup() runs the create, start and resume steps and makes the activity visible.
        return Robolectric.buildActivity(ProductDetailActivityV3.class, link).setup().get();
    }
}
