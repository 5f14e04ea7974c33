/*
 * Helpers for the start tests. nextStarted waits for and takes the next activity intent a screen
 * started, and assertStarts checks its target class. signInAsAmy fills the sign-in screen with the
 * fixed e-mail and password and returns the intent for home.
 */
package com.milador.musicplayalong;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.sign.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * What the start part's tests share: the screen an activity started, and signing in through the
 * sign-in screen as a user would.
 */
public final class StartTestSupport {
    public static final String AMY_EMAIL = "amy@example.com";
    public static final String AMY_PASSWORD = "amy-pass-1";

    private StartTestSupport() {
    }

    /** The next activity the given one started, waiting for it. */
    public static Intent nextStarted(final Activity activity) {
        // getNextStartedActivity takes the intent off the queue, so each call returns the next one
        // and an intent already taken is never seen again.
        return AppTestBase.waitFor(new Callable<Intent>() {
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
        // Runs what the sign-in posted to the main thread before returning, so its results are in
        // place for the caller.
        ShadowLooper.idleMainLooper();
        return home;
    }
}
