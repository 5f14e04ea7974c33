package com.milador.musicplayalong;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.milador.lib.app.datasync.SyncTestSupport;
import com.milador.musicplayalong.db.DBManager;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.manager.MySongDataManager;
import com.milador.musicplayalong.sign.LoginActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import server.ApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library part's tests: the app runs against the API stand-in from the sign-in screen on,
 * signed in as Amy (seed.json: owns 101, favours 102, 30 credits).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GartetorApplication.class)
public abstract class LibraryTestBase {
    protected static final String AMY = "100001";

    protected static ApiStandIn server;

    @BeforeClass
    public static void startServer() {
        server = ApiStandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshProcess() throws ReflectiveOperationException {
        server.reset();
        // Robolectric makes a new Application for every test, while these managers are process
        // singletons built once: they get this test's database helper and preferences.
        DBManager db = DBManager.Holder.getInstance();
        set(db, "mGartetorDBHelper", com.milador.musicplayalong.common.appmodel.GartetorDBHelper.getDatabaseHelper(RuntimeEnvironment.getApplication()));
        set(db, "mSharedPrefManager", SharedPrefManager.shared(RuntimeEnvironment.getApplication()));
        set(db, "mDownloadEntities", com.milador.musicplayalong.common.appmodel.GartetorDBHelper.getDatabaseHelper(RuntimeEnvironment.getApplication()).getDownloadEntityDao());
        set(MySongDataManager.Holder.getInstance(), "mPrefManager", SharedPrefManager.shared(RuntimeEnvironment.getApplication()));
    }

    @After
    public void endProcess() throws ReflectiveOperationException {
        SyncTestSupport.endProcess(RuntimeEnvironment.getApplication());
        Field prefs = SharedPrefManager.class.getDeclaredField("INSTANCE");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Signs in as Amy on the sign-in screen and opens home with the intent it started. */
    protected static GartetorHomeActivity signInAndOpenHome() {
        Intent home = StartTestSupport.signInAsAmy(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        return Robolectric.buildActivity(GartetorHomeActivity.class, home).setup().get();
    }

    /** Runs the main looper until the condition holds (the app's requests run on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 15000);
    }

    protected static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the work in flight finish (for checks that something did not happen). */
    protected static void settle() {
        long end = System.currentTimeMillis() + 700;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Creates and resumes the activity that the given one started last. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
