/*
 * Routes the launch to one of three screens and finishes at once, so back never returns to it.
 */
package com.milador.musicplayalong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.introduction.IntroActivity;
import com.milador.musicplayalong.sign.LoginActivity;

/**
 * The launcher: the intro on the first run (until sign-in clears it), then home when a user is
 * signed in, else sign-in.
 */
public class SplashScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPrefManager prefs = SharedPrefManager.shared(getApplicationContext());
        // The intro comes first, even for a signed-in user.
        if (prefs.needToDisplayIntroduction()) {
            startActivity(new Intent(this, IntroActivity.class));
        } else if (UserUtils.getUser(this) != null && !TextUtils.isEmpty(prefs.getTokenId())) {
            // Reached only when a stored user and a non-empty token are both present; if either is
            // missing, the user goes to sign-in.
            ActivityStartupHelper.startMainActivity2(this);
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
        finish();
    }
}
