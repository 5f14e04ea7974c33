/*
 * Tests a package's content screens. An owned package lists its three songs, and downloading puts
 * each song's score file in that song's product directory. The first test opens the content screen
 * directly from a package intent. The second reaches it from the library's Purchased list and
 * downloads a single song, running the data sync on each poll so the download can proceed.
 */
package com.milador.musicplayalong.user;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.milador.musicplayalong.LibraryTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.special.MyProductView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static com.milador.musicplayalong.user.MyProductListFragmentTest.libraryList;
import static org.junit.Assert.assertEquals;

/**
 * Job 3: a package's content lists its songs and downloads them into each song's folder.
 */
public class PackageContentActivityTest extends LibraryTestBase {

    @Test
    public void anOwnedPackagesSongsAreListedAndDownloaded() {
        signIn();
        synchronized (server.state()) {
            // Gives the member package 201, which holds songs 101, 102 and 103, before any screen
            // loads.
            server.state().own(AMY, "201");
        }
        PackageContentActivity content = Robolectric.buildActivity(PackageContentActivity.class,
                ProductCardUtils.gotoPackageContentFromPackageItem(RuntimeEnvironment.getApplication(), "201")).setup().get();
        RecyclerView list = (RecyclerView) content.findViewById(R.id.list_view);
        // Waits for bound children as well as the adapter count, because
        // findViewHolderForAdapterPosition returns null for rows not yet laid out.
        waitFor(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3);
        Set<String> songs = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            songs.add(((MyProductView) list.findViewHolderForAdapterPosition(i).itemView).getProduct().getTitle());
        }
        // Compared as sets because the row order is not part of the check.
        assertEquals(new HashSet<>(Arrays.asList("Moonlight Sonata", "Canon in D", "Minute Waltz")), songs);

        assertEquals(View.VISIBLE, content.findViewById(R.id.download_all_button).getVisibility());
        // The download-all button is visible only because the package is owned, and it starts all
        // three song downloads.
        content.findViewById(R.id.download_all_button).performClick();
        ProductHelper helper = ProductHelper.obtain(RuntimeEnvironment.getApplication());
        for (String id : new String[]{"101", "102", "103"}) {
            File score = new File(helper.getProductDirectory(id, "1"), "score.cdata.e2");
            // Each song's score lands in its own product directory of type "1".
            waitFor(score::exists);
        }
        for (int i = 0; i < 3; i++) {
            final int row = i;
            // Each row's product status must reach 4 after the downloads finish.
            waitFor(() -> ((MyProductView) list.findViewHolderForAdapterPosition(row).itemView).getProduct().getStatus() == 4);
        }
    }

    @Test
    public void aPurchasedPackageOpensFromTheLibraryAndItsSongsDownload() {
        synchronized (server.state()) {
            server.state().own(AMY, "201");
        }
        GartetorHomeActivity home = signInAndOpenHome();
        RecyclerView library = libraryList(home);
        // The Purchased count now includes the package's songs, so it reads 4 instead of 1.
        waitFor(() -> rows(library).toString().contains("[Purchased, 4 songs]"));
        row(library, "Purchased").performClick();
        MyProductListActivity purchased = next(home, MyProductListActivity.class);
        // Switches the purchased list from songs to packages.
        purchased.findViewById(R.id.rb_package).performClick();
        RecyclerView packages = (RecyclerView) purchased.findViewById(R.id.list_view);
        waitFor(() -> rows(packages).toString().contains("Classical Favourites"));
        // The package is the only row, so it sits at index 0.
        packages.getChildAt(0).findViewById(R.id.myProductViewV2).performClick();

        DownloadPackageContentActivity content = next(purchased, DownloadPackageContentActivity.class);
        RecyclerView songs = (RecyclerView) content.findViewById(R.id.list_view);
        waitFor(() -> songs.getChildCount() == 3);
        View minuteWaltz = row(songs, "Minute Waltz");
        // Tapping a single song downloads only that song, which is product 103.
        minuteWaltz.findViewById(R.id.product_item).performClick();
        File score = new File(ProductHelper.obtain(RuntimeEnvironment.getApplication()).getProductDirectory("103", "1"), "score.cdata.e2");
        // Runs the data sync on every poll until the score file appears.
        waitFor(() -> {
            runDataSync();
            return score.exists();
        });
    }
}
