/*
 * Hosts the friend-selection fragment in a fragment stack. On tablets it shows as a title-less
 * dialog, and on phones it uses a full screen with the app action bar.
 */
package com.milador.musicplayalong.user;

import android.content.Intent;
import android.os.Bundle;

import com.milador.lib.ui.MiladorStackFragmentActivity;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class GartetorFriendsActivityV3 extends MiladorStackFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the window is created.
        if (AppUtils.isTablet(getApplicationContext())) {
            setTheme(R.style.NoTitleDialogActivityTheme);
        }

        super.onCreate(savedInstanceState);

        // Tablets get no action bar, which matches the no-title dialog theme.
        if (!AppUtils.isTablet(getApplicationContext())) {
            String gartetorFriend = getString(R.string.select_friend_actionbar_title);
            ActionBarHelper.getGartetorActionBar(this, activityHelper, gartetorFriend, true, null);
        }

        // On recreation the saved fragment stack is restored. Adding a fragment only when
        // savedInstanceState is null avoids putting a second copy on the stack.
        if (savedInstanceState == null) {
            GartetorFriendsFragmentV3 friendFragment = new GartetorFriendsFragmentV3();
            putFragment2Stack(friendFragment, null);
        }
    }

    @Override
    @Instrumented
    protected void onNewIntent(Intent intent) {
        VdsAgent.onNewIntent(this, intent);
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent() calls return it instead of the one that first
        // started the activity.
        setIntent(intent);
    }
}
