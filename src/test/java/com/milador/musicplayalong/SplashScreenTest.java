/*
 * Launches the app twice. On the first run the launcher starts the intro and finishes, and the
 * intro's button starts sign-in. After signInAsAmy has signed in, a second launch goes straight to
 * home.
 */
package com.milador.musicplayalong;

import android.content.Intent;

import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.introduction.IntroActivity;
import com.milador.musicplayalong.sign.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.milador.musicplayalong.StartTestSupport.assertStarts;
import static com.milador.musicplayalong.StartTestSupport.nextStarted;
import static org.junit.Assert.assertTrue;

/**
 * Job 1, start: the launcher shows the intro on the first run, the intro leads to sign-in, and
 * once signed in the launcher goes straight to home.
 */
public class SplashScreenTest extends AppTestBase {

    @Test
    public void firstRunGoesThroughIntroAndSignInThenStraightHome() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent intro = nextStarted(splash);
        assertStarts(IntroActivity.class, intro);
        assertTrue(splash.isFinishing());

        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        introActivity.findViewById(R.id.btn_into).performClick();
        Intent login = nextStarted(introActivity);
        assertStarts(LoginActivity.class, login);

        // The returned home intent is not used; only the state the sign-in leaves behind matters
        // to the second launch.
        StartTestSupport.signInAsAmy(login);

        // A fresh SplashScreen in the same test, so it reads what the sign-in left.
        SplashScreen second = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertStarts(GartetorHomeActivity.class, nextStarted(second));
    }
}
