package com.milador.musicplayalong.common.appmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.milador.lib.model.database.DataSyncDatabaseHelper2;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.musicplayalong.AppTestBase;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.common.appmodel.entity3.DownloadingProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.MusicStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's database (GartetorDBHelper on DataSyncDatabaseHelper) and the sync-task database
 * (DataSyncDatabaseHelper2): created and upgraded as the helpers say, and what one call writes the
 * next one reads.
 */
@Config(application = GartetorApplication.class)
public class GartetorDatabaseTest extends AppTestBase {

    private Application app;

    @Before
    public void setUp() {
        // Taken before each test, so every helper call below works on the same application
        // context.
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void freshInstallCreatesEveryTable() {
        // Asking for a writable database is what makes the helper create the schema on a fresh
        // install.
        SQLiteDatabase db = GartetorDBHelper.getDatabaseHelper(app).getWritableDatabase();

        assertEquals(10016, db.getVersion());
        Set<String> tables = tables(db);
        for (String t : new String[]{"data_sync_task", "downloading_product", "music_store", "mission_log",
                "gartetor_notification", "user_product", "category_product", "special_banner", "search_result",
                "download_entity", "product_entity", "user_product_entity", "searched_keywords", "search_suggestions"}) {
            // The message names the missing table, so a failure shows which one the create step
            // left out.
            assertTrue("no table " + t, tables.contains(t));
        }
    }

    @Test
    public void oldDatabaseIsUpgradedStepByStep() {
        // Must come before openOrCreateDatabase, so the old file is written from scratch rather
        // than into the database the app start opened.
        File file = oldDatabase("GartetorDatabase");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE downloading_product (dl_product_id VARCHAR PRIMARY KEY, dl_product_type VARCHAR,"
                + " dl_status INTEGER, dl_modify_date BIGINT)");
        // download_entity gets only its key here, so a detail column seen after the upgrade can
        // only come from the upgrade steps.
        old.execSQL("CREATE TABLE download_entity (product_id VARCHAR PRIMARY KEY)");
        // The row leaves dl_modify_date unset, and its dl_status of 3 is checked after the upgrade
        // to show the rows survive it.
        ContentValues row = new ContentValues();
        row.put("dl_product_id", "101");
        row.put("dl_product_type", "1");
        row.put("dl_status", 3);
        old.insert("downloading_product", null, row);
        // Starting at 10014 makes the helper run two steps, 10014 to 10015 and 10015 to 10016, to
        // reach the asserted 10016.
        old.setVersion(10014);
        // Closed so the helper opens the file itself and sees the old version.
        old.close();

        GartetorDBHelper helper = GartetorDBHelper.getDatabaseHelper(app);
        SQLiteDatabase db = helper.getWritableDatabase();

        assertEquals(10016, db.getVersion());
        // step 15 adds the progress column and the thread table, step 16 rebuilds the download entities
        assertTrue(tables(db).contains("download_thread_info"));
        assertTrue(columns(db, "download_entity").contains("detail"));
        // queryForId looks the row up by its primary key, dl_product_id "101".
        DownloadingProductTable kept = helper.getDownloadingProductDao().queryForId("101");
        assertEquals(3, kept.getStatus());
        // A progress written through the DAO and read by ProductHelper shows that both use the
        // column the upgrade added.
        kept.setProgress(40);
        helper.getDownloadingProductDao().update(kept);
        assertEquals(40, ProductHelper.obtain(app).getProductDownloadProgress("101"));
    }

    @Test
    public void syncTaskDatabaseUpgradeAddsTheDownloadFileTable() {
        // The sync-task database file is named from the package name plus "_clacolibdb", so the
        // old file must have that exact name.
        File file = oldDatabase(app.getPackageName() + "_clacolibdb");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE data_sync_task (task_id INTEGER PRIMARY KEY)");
        // Version 1 against the expected 2 makes DataSyncDatabaseHelper2 run exactly one upgrade
        // step.
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = DataSyncDatabaseHelper2.getDatabaseHelper(app).getWritableDatabase();

        assertEquals(2, db.getVersion());
        assertTrue(tables(db).contains("download_file"));
    }

    @Test
    public void storeChosenByOneCallIsReadByTheNext() throws Exception {
        // Fills the music_store table first; the assertion below is a precondition, because
        // selecting store "2" needs stored rows.
        AppModelHelper.appModelHelper(app).syncFeatchSystemDataSet();
        assertFalse(GartetorDBHelper.getDatabaseHelper(app).getMusicStoreDao().queryForAll().isEmpty());

        // A one-element array lets the anonymous listener hand its result back to the test method.
        final MusicStore[] chosen = new MusicStore[1];
        AppModelManager.shared().updateMusicStoreSelection("2", new TaskResultListener<MusicStore>() {
            @Override
            public void onCompleted(String tag, MusicStore result) {
                chosen[0] = result;
            }

            @Override
            public void onException(MusicPlayAlongTask<MusicStore> task, MusicPlayAlongManager manager, Throwable e) {
                // Any failure of the task becomes an assertion error instead of being left to the
                // listener.
                throw new AssertionError(e);
            }
        });
        // Polls until the listener has run, since the selection completes asynchronously.
        waitFor(() -> chosen[0] != null);

        assertNotNull(chosen[0]);
        // Read back through a separate call, so the check covers what was stored and not only what
        // the listener received.
        MusicStore read = AppModelHelper.appModelHelper(app).getSelectedMusicStore();
        assertEquals("2", read.getId());
        assertEquals("Guitar", read.getName());
        assertTrue(read.isSelected());
    }

    /** Where a database of an earlier install lies: the app's start has opened the current one. */
    private File oldDatabase(String name) {
        endProcess();
        app.deleteDatabase(name);
        File file = app.getDatabasePath(name);
        file.getParentFile().mkdirs();
        return file;
    }

    private static Set<String> tables(SQLiteDatabase db) {
        Set<String> names = new HashSet<>();
        // try-with-resources closes the cursor even when a read fails.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> names = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(1));
            }
        }
        return names;
    }
}
