package com.milador.musicplayalong.product;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.milador.lib.app.datasync.SyncTestSupport;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import server.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = GartetorApplication.class)
public class ScratchCatalogTest {
    private static ApiStandIn server;

    @BeforeClass public static void startServer() { server = ApiStandIn.start(); }
    @AfterClass public static void stopServer() { server.stop(); }

    @After public void end() { SyncTestSupport.endProcess(RuntimeEnvironment.getApplication()); }

    @Test
    public void detail() {
        SharedPrefManager.shared().setTokenId(server.token("100001"));
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("gartetor://musicapp.example/product/detail/101"));
        i.setClass(RuntimeEnvironment.getApplication(), ProductDetailActivityV3.class);
        ActivityController<ProductDetailActivityV3> c = Robolectric.buildActivity(ProductDetailActivityV3.class, i).setup();
        final ProductDetailActivityV3 a = c.get();
        idleUntil(() -> a.findViewById(R.id.product_detail_root) != null && a.findViewById(R.id.product_detail_root).getVisibility() == View.VISIBLE);
        System.out.println("NAME=" + ((TextView) a.findViewById(R.id.product_name)).getText());
        System.out.println("STATUS=" + ((TextView) a.findViewById(R.id.product_status_text)).getText());
    }

    @Test
    public void home() {
        SharedPrefManager.shared().setTokenId(server.token("100001"));
        ActivityController<com.milador.musicplayalong.home.GartetorHomeActivity> c = Robolectric.buildActivity(com.milador.musicplayalong.home.GartetorHomeActivity.class).setup();
        final com.milador.musicplayalong.home.GartetorHomeActivity a = c.get();
        idleUntil(() -> { android.support.v7.widget.RecyclerView l = a.findViewById(R.id.list_view); return l != null && l.getAdapter() != null && l.getAdapter().getItemCount() > 2; });
        android.support.v7.widget.RecyclerView l = a.findViewById(R.id.list_view);
        System.out.println("ROWS=" + l.getAdapter().getItemCount() + " children=" + l.getChildCount());
    }

    static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue("not in time", done.getAsBoolean());
    }
}
