package com.milador.musicplayalong;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.milador.lib.app.datasync.DataSyncIntentService;
import com.milador.lib.app.datasync.DataSyncStartupService;
import com.milador.lib.app.datasync.SyncTestSupport;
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
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import server.ApiStandIn;

/**
 * The account part's tests: the app runs against the API stand-in, from the launcher on, and
 * each screen is opened with the intent that the screen before it started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GartetorApplication.class)
public abstract class AccountTestBase {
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
    public void freshServer() {
        server.reset();
    }

    @After
    public void endProcess() throws ReflectiveOperationException {
        SyncTestSupport.endProcess(RuntimeEnvironment.getApplication());
        // The preferences singleton keeps the first Application's context; a process end drops it.
        Field prefs = SharedPrefManager.class.getDeclaredField("INSTANCE");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    /** Runs the main looper until the condition holds (requests run on background threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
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

    /** Lets the requests in flight finish (for checks that something did not happen). */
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

    /** Creates and resumes the activity that the given activity started last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        runDataSync();
        return activity;
    }

    protected static <T extends Activity> T launch(Class<T> activity) {
        T started = Robolectric.buildActivity(activity, new Intent()).setup().get();
        runDataSync();
        return started;
    }

    /** The launcher with the introduction already seen: it opens the sign-in screen. */
    protected static LoginActivity startApp() {
        SharedPrefManager.shared().setDisplayIntroduction(false);
        SplashScreen splash = launch(SplashScreen.class);
        return next(splash, LoginActivity.class);
    }

    /**
     * Runs the data sync that the app's start asked for, as the system would run its services:
     * it loads the code lists (the local error messages among them).
     */
    protected static void runDataSync() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            Class<? extends IntentService> service =
                    DataSyncStartupService.ACTION_MILADOR_DATA_SYNC_START.equals(intent.getAction())
                            ? DataSyncStartupService.class
                            : DataSyncIntentService.class.getName().equals(name) ? DataSyncIntentService.class : null;
            if (service != null) {
                try {
                    Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(Robolectric.buildService(service, intent).create().get(), intent);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Signs in with email and password on the sign-in screen; returns it (it opened home). */
    protected static LoginActivity signIn(String email, String password) {
        LoginActivity login = startApp();
        ((RadioButton) login.findViewById(R.id.rb_password)).setChecked(true);
        type(login, R.id.edit_mail, email);
        type(login, R.id.edit_password, password);
        click(login, R.id.btn_login);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    /** Amy, signed in from the app's start, then the given screen of hers. */
    protected static <T extends Activity> T openSignedIn(Class<T> screen) {
        signIn("amy@example.com", "amy-pass-1");
        T activity = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_VIEW)).setup().get();
        runDataSync();
        return activity;
    }

    /** Taps a button of the dialog shown last (the app's dialogs use android.R.id.button1..3). */
    protected static void clickDialogButton(int buttonId) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.findViewById(buttonId).performClick());
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        assertNotNull(v);
        assertTrue(v.performClick());
    }
}
