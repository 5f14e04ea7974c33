/*
 * Tests for three intent services and the locale-change refresh. Where app code queues a service,
 * the test drains Robolectric's started-service queue to find the intent addressed to that
 * service. It then runs the service on the test thread with
 * buildIntentService(...).create().handleIntent(), and checks the fake server, the disk or the
 * product database afterwards.
 */
package com.milador.musicplayalong.service;

import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.milador.musicplayalong.AppTestBase;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.StartTestSupport;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.ProductManager;
import com.milador.musicplayalong.common.appmodel.entity3.MusicFiles;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.sign.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5, background services: push registration on sign-in, deleting a trial product, loading
 * start-up data.
 */
public class BackgroundServicesTest extends AppTestBase {

    @Test
    public void signingInRegistersForPushAndTheTokenReachesTheServer() {
        Application app = RuntimeEnvironment.getApplication();
        // Signing in is expected to queue the push register service as a side effect.
        StartTestSupport.signInAsAmy(new Intent(app, LoginActivity.class));
        Intent register = null;
        // Reads every started service until the queue is empty. If several match, the last one is
        // kept.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && XGPushMessageRegisterService.class.getName().equals(started.getComponent().getClassName())) {
                register = started;
            }
        }
        assertNotNull(register);
        // handleIntent runs the service's work on this thread, so the registration request is sent
        // before the wait below.
        Robolectric.buildIntentService(XGPushMessageRegisterService.class, register).create().handleIntent();

        // Reads the XgToken of member 100001 in the server's pushTokens table. It stays null until
        // the registration arrives.
        final String token = waitFor(new Callable<String>() {
            @Override
            public String call() {
                synchronized (server.state()) {
                    Object reg = server.state().table("pushTokens").get("100001");
                    return reg == null ? null : ((com.google.gson.JsonObject) reg).get("XgToken").getAsString();
                }
            }
        });
        // The server must hold exactly the token the app stored locally.
        assertEquals(SharedPrefManager.shared().getXGMessageTokenId(), token);
    }

    @Test
    public void aTrialProductsFilesAndRowsAreDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The trial directory for product 105 is expected to exist already, as the assertion
        // requires.
        File folder = ProductHelper.obtain(app).getTrialProductDirectory("105");
        assertTrue(folder.isDirectory());
        FileOutputStream out = new FileOutputStream(new File(folder, "page1.png"));
        // One byte makes the folder non-empty, so the delete must also remove contents.
        out.write(1);
        out.close();
        ProductV3 product = new ProductV3();
        product.setProductId("105");
        MusicFiles files = new MusicFiles();
        files.setProductId("105");
        // Stores the product and music-file rows, so the later DAO lookup proves they were
        // removed.
        ProductHelper.obtain(app).saveMusicInfo(product, files);

        // This call only queues the delete service. The work happens when the service is run
        // below.
        ProductHelper.obtain(app).deleteProductTrialFiles(app, "105");
        Intent delete = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && TrialProductFilesDeleteService.class.getName().equals(started.getComponent().getClassName())) {
                delete = started;
            }
        }
        // The folder and rows are still present until handleIntent runs the delete service here.
        Robolectric.buildIntentService(TrialProductFilesDeleteService.class, delete).create().handleIntent();

        assertFalse(folder.exists());
        // The music-files row is looked up by product id 105.
        assertNull(GartetorDBHelper.getDatabaseHelper(app).getMusicFilesDao().queryForId("105"));
    }

    @Test
    public void aLanguageChangeRefreshesTheStoredProducts() {
        Application app = RuntimeEnvironment.getApplication();
        ProductV3 stored = new ProductV3();
        stored.setProductId("105");
        stored.setTitle("Old title");
        // The stored row starts with an old title, so a changed title proves a refresh happened.
        GartetorDBHelper.getDatabaseHelper(app).getProductDao().createOrUpdate(stored);
        synchronized (server.state()) {
            // Edits the server's copy of product 105 under its lock, so the refresh fetches the
            // new values.
            JsonObject product = server.state().products.get("105");
            product.addProperty("Title", "New title");
            product.addProperty("OPName", "First Press");
            product.addProperty("SPName", "Second Press");
            product.addProperty("HaveSolo", "1");
        }

        // The default locale is process-wide and is restored in finally, so later tests keep their
        // locale.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.JAPAN);
            app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            // Polls the database until the title has changed. The refreshed row is then checked
            // for the other fields.
            ProductV3 row = waitFor(() -> {
                ProductV3 p = GartetorDBHelper.getDatabaseHelper(app).getProductDao().queryForId("105");
                return "New title".equals(p.getTitle()) ? p : null;
            });
            // The sub-publishing name comes from the server's SPName field, not OPName.
            assertEquals("Second Press", row.getSubPublishingName());
            assertEquals("1", row.getHaveSolo());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void startUpDataIsLoadedWhenTheManagersAreGone() {
        Application app = RuntimeEnvironment.getApplication();
        // Both singletons are cleared, so the assertions prove the start-up service built them
        // again.
        AppModelManager.destory();
        ProductManager.destory();
        Intent startUp = new Intent(AppStarupDataLoderService.ACTION_START_UP).setClass(app, AppStarupDataLoderService.class);
        Robolectric.buildIntentService(AppStarupDataLoderService.class, startUp).create().handleIntent();
        assertNotNull(AppModelManager.shared());
        assertNotNull(ProductManager.shared());
    }
}
