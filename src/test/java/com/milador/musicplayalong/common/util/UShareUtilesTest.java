/*
 * Drives two flows from a signed-in home screen. In the first, the share board is opened for a
 * product and rows are picked by their label: copy link must fill the clipboard and show a toast,
 * and a platform that isn't installed must show the install prompt. In the second, opening home
 * must store an app-open trace in the background. Notifying the synchronizer for task 3 must then
 * start DataSyncIntentService, which the test runs by hand and then checks against the test
 * server's traces table. clickItem always acts on the latest dialog, so every pick needs a freshly
 * opened board.
 */
package com.milador.musicplayalong.common.util;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.milador.lib.app.datasync.DataSyncIntentService;
import com.milador.lib.app.datasync.MiladorDataSyncHelper;
import com.milador.musicplayalong.AppTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.StartTestSupport;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ShareEntity;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.sign.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6: the share board reaches the share stand-in (copy link, a platform that isn't
 * installed), and the app-open trace reaches the server through the data sync.
 */
public class UShareUtilesTest extends AppTestBase {

    @Test
    public void theShareBoardCopiesTheLinkAndReportsAMissingApp() {
        // StartTestSupport signs the member in and returns the intent used to build home.
        Intent homeIntent = StartTestSupport.signInAsAmy(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        GartetorHomeActivity home = Robolectric.buildActivity(GartetorHomeActivity.class, homeIntent).setup().get();
        // The product id "101" is what ends up in the copied link checked below.
        ShareEntity entity = new ShareEntity("Amy", ShareEntity.TYPE_PRODUCT, "101", "Song 101", "", R.drawable.ic_share_logo);

        // A fresh board is opened for each pick, because clickItem works on whatever dialog was
        // shown last.
        UShareUtiles.showShareDialog(home, entity, new UShareUtiles.CustomShareListener(home))
                .open(UShareUtiles.getShareBoardConfig(home));
        clickItem(home.getString(R.string.share_copy_link));
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        // The link ends in the entity's product id, so "101" gives /product/101.
        assertEquals("http://www.musicapp.example/app/product/101", clipboard.getText().toString());
        assertEquals(home.getString(R.string.share_link_success), ShadowToast.getTextOfLatestToast());

        UShareUtiles.showShareDialog(home, entity, new UShareUtiles.CustomShareListener(home))
                .open(UShareUtiles.getShareBoardConfig(home));
        clickItem("WEIXIN");
        // The install toast is checked only after the main looper has run the work posted by the
        // click.
        ShadowLooper.idleMainLooper();
        assertEquals(home.getString(R.string.share_install_app), ShadowToast.getTextOfLatestToast());
    }

    private static void clickItem(String text) {
        // The latest dialog is taken to be an AlertDialog whose rows form a ListView; any other
        // dialog fails the cast.
        AlertDialog board = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = board.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by String.valueOf of the adapter item, so an item must render
            // exactly as its label.
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        // Reached only when no row matched, and the message names the missing label.
        throw new AssertionError("no " + text + " on the share board");
    }

    @Test
    public void theAppOpenTraceIsUploadedByTheDataSync() {
        final Context app = RuntimeEnvironment.getApplication();
        // coming to the front, home traces the app's opening
        Intent homeIntent = StartTestSupport.signInAsAmy(new Intent(app, LoginActivity.class));
        Robolectric.buildActivity(GartetorHomeActivity.class, homeIntent).setup();
        // the trace is stored in the background
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until at least one trace row is stored, because the synchronizer would
                // have nothing to upload before that.
                return GartetorDBHelper.getDatabaseHelper(app).getTraceDao().countOf() > 0;
            }
        });
        // 3: the trace task of GartetorDataSyncTaskCreator
        assertTrue(MiladorDataSyncHelper.notifySynchronizer(app, 3));
        Intent sync = null;
        // Drains every started service and keeps the last DataSyncIntentService intent; other
        // services are skipped, and sync stays null if none was started.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && DataSyncIntentService.class.getName().equals(started.getComponent().getClassName())) {
                sync = started;
            }
        }
        // Robolectric does not run the service by itself, so it is created and its intent handled
        // synchronously here.
        Robolectric.buildIntentService(DataSyncIntentService.class, sync).create().handleIntent();
        // Locks the server state while reading it, because the server's handlers write it under
        // the same lock.
        synchronized (server.state()) {
            boolean found = false;
            for (Object record : server.state().table("traces").values()) {
                // Using |= means any one record of Type "appopen" among the traces passes the
                // check.
                found |= "appopen".equals(((JsonObject) record).get("Type").getAsString());
            }
            assertTrue(found);
        }
    }
}
