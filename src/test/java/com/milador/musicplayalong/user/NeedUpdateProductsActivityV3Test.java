/*
 * Tests the update list for downloaded songs. A song is downloaded through DownloadService and the
 * data sync, and the store's copy is then given a newer PubDate. The forced update check lists the
 * song as needing an update, and "update all" downloads it again. The test deletes the score file
 * before updating so that its reappearance proves the new download. It then resumes the screen
 * until the list is empty.
 */
package com.milador.musicplayalong.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.milador.lib.app.datasync.MiladorDataSyncHelper;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.LibraryTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.filedownload.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * Job 2, update: a downloaded song that the store has since republished is listed for update,
 * and "update all" downloads it again.
 */
public class NeedUpdateProductsActivityV3Test extends LibraryTestBase {

    @Test
    public void aRepublishedSongIsListedAndDownloadedAgain() {
        signIn();
        Context app = RuntimeEnvironment.getApplication();
        // A synchronized list, so the receiver's adds and the polling reads do not race.
        List<String> finished = Collections.synchronizedList(new ArrayList<String>());
        // The download-finished broadcast is the only signal that the first download has
        // completed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                finished.add(intent.getStringExtra("extra_product_id"));
            }
        }, new IntentFilter("com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FINISH"));
        // Starts the download of product 101 of type "1"; the data sync run next lets the queued
        // download work proceed.
        Intent download = new Intent(app, DownloadService.class).setAction(DownloadService.ACTION_START)
                .putExtra(DownloadService.EXTRO_DOWNLOAD_PRODUCT_ID, "101")
                .putExtra(DownloadService.EXTRO_DOWNLOAD_PRODUCT_TYPE, "1");
        GartetorApplication.getApp().startService(download);
        runDataSync();
        waitFor(() -> finished.contains("101"));

        // the store publishes a new version, and the daily check finds it
        synchronized (server.state()) {
            // Locks the shared server state while editing it. The later PubDate is what marks the
            // downloaded copy as out of date.
            server.state().products.get("101").addProperty("PubDate", "2024/06/01 00:00:00");
        }
        // Forces the sync task with id 12 to run now, so the next sync pass performs the update
        // check.
        MiladorDataSyncHelper.getInstance().forceStartingSyncTask(app, 12);
        runDataSync();

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.scheme_need_update_downloaded_product)));
        // Opens the screen through its link scheme, the same way a notification link would reach
        // it.
        ActivityController<NeedUpdateProductsActivityV3> controller = Robolectric.buildActivity(NeedUpdateProductsActivityV3.class, link).setup();
        NeedUpdateProductsActivityV3 updates = controller.get();
        RecyclerView list = (RecyclerView) updates.findViewById(R.id.list_view);
        waitFor(() -> rows(list).toString().contains("Moonlight Sonata") && updates.findViewById(R.id.update_all_button).isShown());

        File score = new File(ProductHelper.obtain(app).getProductDirectory("101", "1"), "score.cdata.e2");
        // Deleting the score first means its return can only come from the update download.
        assertTrue(score.delete());
        updates.findViewById(R.id.update_all_button).performClick();
        waitFor(score::exists);
        // coming back to the list, nothing is left to update
        waitFor(() -> {
            controller.pause().resume();
            return list.getAdapter().getItemCount() == 0 && updates.findViewById(R.id.empty_background_image).isShown();
        });
    }
}
