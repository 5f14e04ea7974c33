/*
 * Walks the course path from the library tab, with each tap asserted to open the next activity:
 * course, then its grades, then its books. The first tap on a book must start DownloadService,
 * which the test then runs by hand. Once the row's progress view reaches state 3, a second tap
 * must start the player on that book's one song, with the package flag set.
 */
package com.milador.musicplayalong.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;

import com.milador.musicplayalong.AccountTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.widget.DownloadProgressView;
import com.milador.musicplayalong.filedownload.DownloadService;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.player.PlayerActivityV2;
import com.milador.musicplayalong.sign.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

/**
 * Job 7: courses: the library's course opens its grades, a grade opens its books, and a book (a
 * package of its songs) downloads and opens the player on its songs.
 */
public class MyGradeCourseActivityTest extends AccountTestBase {

    @Test
    public void courseOpensItsGradesAGradeItsBooksAndABookItsSongs() {
        LoginActivity login = signIn("amy@example.com", "amy-pass-1");
        GartetorHomeActivity home = next(login, GartetorHomeActivity.class);
        ((FragmentTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(GartetorHomeActivity.INDEX_MY_PRODUCTS);
        // Waits because the library list loads asynchronously.
        waitFor(() -> findText(home, "Piano for beginners") != null);

        tapText(home, "Piano for beginners");
        MyGradeCourseActivity course = next(home, MyGradeCourseActivity.class);
        waitFor(() -> findText(course, "Grade 1") != null);
        // The grades screen also shows the course's teacher name.
        assertNotNull(findText(course, "Ms. Lin"));

        tapText(course, "Grade 1");
        MyBookActivity books = next(course, MyBookActivity.class);
        waitFor(() -> findText(books, "Lesson 1") != null);
        assertNotNull(findText(books, "Lesson 2"));

        // a tap downloads the book with its song, the next opens the player on its songs
        tapText(books, "Lesson 1");
        // The first tap on a book that isn't downloaded only starts DownloadService; Robolectric
        // records the start but does not run the service.
        Intent download = shadowOf(books.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        // Builds and starts the service with the recorded intent and start id 1, so the download
        // actually runs.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        RecyclerView list = (RecyclerView) books.findViewById(R.id.list_view);
        // the row shows it downloaded once the download's finish is broadcast
        waitFor(() -> ((DownloadProgressView) list.getChildAt(0).findViewById(R.id.downProgressView)).getCurrentState() == 3);
        // The book row is product "104", and ProductHelper must count it as downloaded before the
        // second tap.
        assertTrue(ProductHelper.obtain(books).isProductDownloaded("104"));
        tapText(books, "Lesson 1");
        Intent player = shadowOf(books).getNextStartedActivity();
        assertEquals(PlayerActivityV2.class.getName(), player.getComponent().getClassName());
        // The player gets a list with only "104", the song the book packages, together with
        // prod_play_package set to true.
        assertEquals(Collections.singletonList("104"), player.getStringArrayListExtra("prod_list"));
        assertTrue(player.getBooleanExtra("prod_play_package", false));
    }
}
