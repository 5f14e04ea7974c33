/*
 * Hosts PlaylistAddFragmentV3, shown as a dialog on tablets and as a full screen with an action
 * bar title on phones, and reports resume and pause to Umeng analytics.
 */
package com.milador.musicplayalong.product;

import android.os.Bundle;

import com.milador.lib.ui.MiladorStackFragmentActivity;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.umeng.analytics.MobclickAgent;

public class PlaylistAddActivityV3 extends MiladorStackFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the dialog style is in place before the
        // window is set up.
        if (AppUtils.isTablet(getApplicationContext())) {
            // 设置为Dialog样式
            setTheme( R.style.NoTitleDialogActivityTheme);
        }
        super.onCreate(savedInstanceState);

        if (!AppUtils.isTablet(getApplicationContext())) {
            ActionBarHelper.getGartetorActionBar(this, activityHelper,
                    getString(R.string.playlist_dialog_title), true, null
            );
        }

        // A recreated activity gets its fragment back from saved state, so only a fresh start adds
        // one.
        if (savedInstanceState == null) {
            putFragment2Stack(new PlaylistAddFragmentV3());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
