/*
 * Each test signs in, drives DownloadService by sending it start, pause and delete intents through
 * one ServiceController, and listens for the local broadcasts it sends. The broadcasts are
 * recorded as "ACTION productId" strings in a shared list that the tests poll with waitFor.
 * Results are then checked on disk under the product directory, in the download table row, in the
 * preferences' list of downloaded products and on the download list screen. One test builds no
 * download and only checks that a product's music files survive a Parcel round trip.
 */
package com.milador.musicplayalong.filedownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import android.support.v7.widget.RecyclerView;

import com.milador.musicplayalong.LibraryTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.MusicFiles;
import com.milador.musicplayalong.common.appmodel.entity3.MusicMp3V3;
import com.milador.musicplayalong.common.appmodel.entity3.MusicScore;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.entity.DownloadEntity;
import com.milador.musicplayalong.player.EncryptUtils;
import com.milador.musicplayalong.user.MyDownloadListActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import server.ProductZip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 2: DownloadService fetches a product's zip from the server in byte ranges, unpacks and
 * encrypts it into the product folder, records it, and broadcasts what happens.
 */
public class DownloadServiceTest extends LibraryTestBase {

    /**
     * Filled by the receiver and read by the waitFor conditions. The synchronized wrapper keeps
     * adds and reads on one lock. Entries keep the order in which the broadcasts arrived, which
     * the START-first check relies on.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private Context app;
    private ServiceController<DownloadService> service;
    /**
     * Raised before each command, so every startCommand gets a new id, as each real start of a
     * service does.
     */
    private int startId;

    @Before
    public void signInAndStartTheService() {
        app = RuntimeEnvironment.getApplication();
        signIn();
        IntentFilter filter = new IntentFilter();
        // Only these six actions pass the filter; any other broadcast the service sends is not
        // recorded.
        for (String a : new String[]{"PRODUCT_DOWNLOAD_START", "PRODUCT_DOWNLOAD_FINISH", "PRODUCT_DOWNLOAD_FAILURE",
                "PRODUCT_DOWNLOAD_PAUSE", "PRODUCT_DELETE_SUCCESS", "PRODUCT_DELETE_FAIL"}) {
            filter.addAction("com.milador.musicplayalong.action." + a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                // For example, action "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_START"
                // with extra "101" is stored as "PRODUCT_DOWNLOAD_START 101": only the part after
                // the last dot is kept.
                events.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra("extra_product_id"));
            }
        }, filter);
        // create() runs only onCreate; the commands come later, one per send.
        service = Robolectric.buildService(DownloadService.class).create();
    }

    /**
     * Builds the intent the app would send, with the product id and type extras, and delivers it
     * through onStartCommand with flags 0. Every test passes type "1", which is also the type
     * given to getProductDirectory.
     */
    private void send(String action, String productId, String type) {
        Intent intent = new Intent(app, DownloadService.class);
        intent.setAction(action);
        intent.putExtra(DownloadService.EXTRO_DOWNLOAD_PRODUCT_ID, productId);
        intent.putExtra(DownloadService.EXTRO_DOWNLOAD_PRODUCT_TYPE, type);
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Reads the download table by product id; the delete test expects null once the row is gone.
     */
    private DownloadEntity row(String productId) {
        return GartetorDBHelper.getDatabaseHelper(app).getDownloadEntityDao().queryForId(productId);
    }

    @Test
    public void anOwnedSongIsDownloadedUnpackedAndEncryptedThenDeleted() throws Exception {
        send(DownloadService.ACTION_START, "101", "1");
        waitFor(() -> events.contains("PRODUCT_DOWNLOAD_FINISH 101"));
        // START must be the first recorded event, so nothing was broadcast for 101 before the
        // download began.
        assertEquals("PRODUCT_DOWNLOAD_START 101", events.get(0));

        // every file of the product's zip is in the product's folder, encrypted; decrypted it is
        // the server's file, so the ranges were put together right
        File dir = ProductHelper.obtain(app).getProductDirectory("101", "1");
        // The server's zip for 101, unpacked into name-to-bytes pairs; each downloaded file is
        // compared against these.
        Map<String, byte[]> entries = ProductZip.entries(server.state().products.get("101"));
        assertFalse(entries.isEmpty());
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            File plain = new File(dir, e.getKey());
            // Only the ".e2" copy may be left by the download. decryptFile writes the plain file
            // beside it, and clearDecryptedFile removes that file again, so the folder is back as
            // the download left it when the delete step runs.
            assertFalse(e.getKey(), plain.exists());
            assertTrue(e.getKey(), new File(dir, e.getKey() + ".e2").exists());
            EncryptUtils.decryptFile(plain.getPath());
            assertArrayEquals(e.getKey(), e.getValue(), Files.readAllBytes(plain.toPath()));
            EncryptUtils.clearDecryptedFile(plain.getPath());
        }
        assertEquals(3, row("101").getStatus());
        assertTrue(SharedPrefManager.shared().getUserDownloadedProductIdList().contains("101"));
        // the library's download list shows it
        MyDownloadListActivity downloaded = Robolectric.buildActivity(MyDownloadListActivity.class).setup().get();
        RecyclerView list = (RecyclerView) downloaded.findViewById(R.id.list_view);
        // Polled, so the check does not depend on when the list gets its rows.
        waitFor(() -> rows(list).toString().contains("Moonlight Sonata"));

        // The delete must undo all three records: the folder, the table row and the preference
        // entry.
        send(DownloadService.ACTION_DELETE, "101", "1");
        waitFor(() -> events.contains("PRODUCT_DELETE_SUCCESS 101"));
        assertFalse(dir.exists());
        assertNull(row("101"));
        assertFalse(SharedPrefManager.shared().getUserDownloadedProductIdList().contains("101"));
    }

    @Test
    public void aProductKeepsItsMusicFilesThroughAParcel() {
        // sheet pages, tracks and the download right, as a product's music files hold them, go
        // through a Parcel as in an Intent (a score mapping is left out: its class is no Parcelable)
        MusicScore page = new MusicScore();
        page.setImageUrl("page1.png");
        MusicMp3V3 track = new MusicMp3V3();
        track.setMp3File("pnor00.mp3");
        MusicFiles files = new MusicFiles();
        files.setMusicScore(Collections.singletonList(page));
        files.setMusicMP3(Collections.singletonList(track));
        files.setCanDownloadMusic(1);
        files.setFolderPath("/songs/101");
        ProductV3 product = new ProductV3();
        product.setProductId("101");
        product.setMusicFiles(files);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(product, 0);
        // Rewinds the parcel to its start; without this, readParcelable would start reading after
        // the written data.
        parcel.setDataPosition(0);
        // ProductV3's class loader lets readParcelable find the class whose name writeParcelable
        // stored.
        MusicFiles back = ((ProductV3) parcel.readParcelable(ProductV3.class.getClassLoader())).getMusicFiles();
        parcel.recycle();
        assertEquals("page1.png", back.getMusicScore().get(0).getImageUrl());
        assertEquals("pnor00.mp3", back.getMusicMP3().get(0).getMp3File());
        assertEquals(1, back.getCanDownloadMusic());
        assertEquals("/songs/101", back.getFolderPath());
    }

    @Test
    public void aPausedDownloadResumesWhereItStopped() {
        send(DownloadService.ACTION_START, "101", "1");
        // Sent straight after START, without waiting, so the pause reaches the service before the
        // download can finish.
        send(DownloadService.ACTION_PAUSE, "101", "1");
        waitFor(() -> events.contains("PRODUCT_DOWNLOAD_PAUSE 101"));
        // Lets pending work run first, so a FINISH that was already under way would be recorded
        // before the check.
        settle();
        assertFalse(events.contains("PRODUCT_DOWNLOAD_FINISH 101"));

        // A second START for the same product; the product's score file must then be on disk,
        // encrypted.
        send(DownloadService.ACTION_START, "101", "1");
        waitFor(() -> events.contains("PRODUCT_DOWNLOAD_FINISH 101"));
        assertTrue(new File(ProductHelper.obtain(app).getProductDirectory("101", "1"), "score.cdata.e2").exists());
    }

    @Test
    public void aQueuedDownloadStartsOnceTheRunningOnesGiveUp() {
        // Amy may have none of 102, 103 and 105: they take the three slots and fail after the retries
        send(DownloadService.ACTION_START, "102", "1");
        send(DownloadService.ACTION_START, "103", "1");
        send(DownloadService.ACTION_START, "105", "1");
        // 101 is sent last, so it waits behind the three others. If a queued download never
        // started, FINISH for 101 would not come and the wait would time out.
        send(DownloadService.ACTION_START, "101", "1");
        waitFor(() -> events.contains("PRODUCT_DOWNLOAD_FINISH 101"));
    }

    @Test
    public void aSongTheMemberMayNotHaveFailsAfterTheRetries() {
        // 103 is neither owned nor free: the server hands out no zip
        send(DownloadService.ACTION_START, "103", "1");
        // FAILURE is only awaited, with no count of the tries, so the test does not depend on how
        // many retries the service makes.
        waitFor(() -> events.contains("PRODUCT_DOWNLOAD_FAILURE 103"));
        assertFalse(events.contains("PRODUCT_DOWNLOAD_FINISH 103"));
        // A failed download leaves no encrypted score in the product folder.
        assertFalse(new File(ProductHelper.obtain(app).getProductDirectory("103", "1"), "score.cdata.e2").exists());
    }
}
