/*
 * Tests the library tab. Its rows combine counts from the server and the local database, and each
 * row opens its own list. The static libraryList helper switches the home screen's tab host to the
 * library tab and returns its RecyclerView; PackageContentActivityTest and PlaylistTest reuse it.
 */
package com.milador.musicplayalong.user;

import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;

import com.milador.musicplayalong.LibraryTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.course.MyGradeCourseActivity;
import com.milador.musicplayalong.home.GartetorHomeActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1: the library tab shows the member's purchased, downloaded and favourite products,
 * courses and playlists from the server and the local database, and opens each list.
 */
public class MyProductListFragmentTest extends LibraryTestBase {

    @Test
    public void theLibraryTabCountsTheMembersProductsAndOpensEachList() {
        GartetorHomeActivity home = signInAndOpenHome();
        RecyclerView list = libraryList(home);
        // The list fills asynchronously, so the full row text is compared only once these loaded
        // values appear.
        waitFor(() -> rows(list).toString().contains("[Purchased, 1 songs]") && rows(list).toString().contains("[My Favorites, 1 songs]")
                && rows(list).toString().contains("[Piano for beginners]"));
        // Fixes the exact order and text of every row; Playlists shows an empty count because the
        // member has no playlist yet.
        assertEquals("[[Purchased, 1 songs], [Downloaded, 0 songs], [My courses], [Piano for beginners], [Playlists, ], [My Favorites, 1 songs]]",
                rows(list).toString());

        // Amy owns Moonlight Sonata
        row(list, "Purchased").performClick();
        MyProductListActivity purchased = next(home, MyProductListActivity.class);
        RecyclerView products = (RecyclerView) purchased.findViewById(R.id.list_view);
        waitFor(() -> products.getChildCount() == 1);
        assertTrue(texts(products.getChildAt(0)).contains("Moonlight Sonata"));

        row(list, "Downloaded").performClick();
        // Only checks that the downloads screen opens; nothing has been downloaded yet.
        next(home, MyDownloadListActivity.class);

        // and favours Canon in D
        row(list, "My Favorites").performClick();
        MyFavoriteActivity favorites = next(home, MyFavoriteActivity.class);
        RecyclerView favored = (RecyclerView) favorites.findViewById(R.id.list_view);
        waitFor(() -> rows(favored).toString().contains("Canon in D"));

        row(list, "Piano for beginners").performClick();
        // The course row is checked through the next started intent rather than by building the
        // course screen.
        assertEquals(MyGradeCourseActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Switches to the library tab and waits until the fragment under the current tab tag is a
     * MyProductListFragment, because the tab host attaches fragments through a transaction and an
     * immediate lookup could find nothing. It then returns that fragment's list.
     */
    static RecyclerView libraryList(GartetorHomeActivity home) {
        FragmentTabHost tabs = (FragmentTabHost) home.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(GartetorHomeActivity.INDEX_MY_PRODUCTS);
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag()) instanceof MyProductListFragment);
        return (RecyclerView) home.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag())
                .getView().findViewById(R.id.list_view);
    }
}
