/*
 * Hosts the password change fragment in a container built in code; the container's id is set so
 * the fragment manager can find it.
 */
package com.milador.musicplayalong.user;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.commons.ActionBarHelper;

/**
 * Hosts the password change form of the profile page; the form finishes it once the password is
 * changed.
 */
public class PasswordChangeActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarHelper.setupHomeUpTitleBar(this, getString(R.string.reset_password_title));

        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragment_container);
        setContentView(container);

        // After recreation the fragment manager restores the fragment itself; adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new PasswordChangeFragment())
                    .commit();
        }
    }
}
