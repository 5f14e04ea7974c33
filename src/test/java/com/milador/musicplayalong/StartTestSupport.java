package com.milador.musicplayalong;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;

import com.milador.lib.app.ApplicationLifeController;
import com.milador.lib.app.datasync.SyncTestSupport;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.sign.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * What the start part's tests share: waiting for the app's background work, and signing in
 * through the sign-in screen as a user would.
 */
public final class StartTestSupport {
    public static final String AMY_EMAIL = "amy@example.com";
    public static final String AMY_PASSWORD = "amy-pass-1";

    private StartTestSupport() {
    }

    /** Runs the main looper until the condition holds (the app's requests run on other threads). */
    public static <T> T waitFor(Callable<T> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                T value = condition.call();
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting");
        return null;
    }

    /** The next activity the given one started, waiting for it. */
    public static Intent nextStarted(final Activity activity) {
        return waitFor(new Callable<Intent>() {
            @Override
            public Intent call() {
                return Shadows.shadowOf(activity).getNextStartedActivity();
            }
        });
    }

    public static void assertStarts(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    /** Signs in with e-mail and password on the sign-in screen; returns the intent for home. */
    public static Intent signInAsAmy(Intent loginIntent) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        login.findViewById(R.id.rb_password).performClick();
        ((EditText) login.findViewById(R.id.edit_mail)).setText(AMY_EMAIL);
        ((EditText) login.findViewById(R.id.edit_password)).setText(AMY_PASSWORD);
        View button = login.findViewById(R.id.btn_login);
        button.performClick();
        Intent home = nextStarted(login);
        assertStarts(GartetorHomeActivity.class, home);
        ShadowLooper.idleMainLooper();
        return home;
    }

    /**
     * Robolectric makes a new Application for every test, while the app keeps process singletons:
     * this ends them as a process end would, so the next test starts afresh. Called before a
     * test class too, in case a test before it left its process behind.
     */
    public static void endProcess() {
        try {
            try {
                SyncTestSupport.endProcess(null);
            } catch (IllegalArgumentException e) {
                // an earlier test's Application is gone with its receivers: drop its controller
                Field controller = ApplicationLifeController.class.getDeclaredField("CONTROLLER");
                controller.setAccessible(true);
                controller.set(null, null);
                SyncTestSupport.endProcess(null);
            }
            AnalyticManager.destory();
            Field prefs = SharedPrefManager.class.getDeclaredField("INSTANCE");
            prefs.setAccessible(true);
            prefs.set(null, null);
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
