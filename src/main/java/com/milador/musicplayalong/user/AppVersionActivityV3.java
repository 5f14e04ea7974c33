/*
 * Shows the installed app version and, when a newer release has been recorded, an upgrade button
 * that opens the store address in a VIEW intent. The button's visibility and label come from
 * SharedPrefManager flags read once in onCreate. Clicks are first reported to VdsAgent, and resume
 * and pause are reported to MobclickAgent.
 */
package com.milador.musicplayalong.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milador.lib.ui.MiladorActivity;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.umeng.analytics.MobclickAgent;

public class AppVersionActivityV3 extends MiladorActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getString(R.string.app_version_actionbar_title);
        ActionBarHelper.getGartetorActionBar(this, activityHelper, title, true, null);

        setContentView(R.layout.app_version_layout_v3);

        String versionName = GartetorUtils.getAppVersionName(this);

        TextView textView = (TextView) findViewById(R.id.current_version);
        // The string resource takes the version name as its format argument.
        textView.setText(getString(R.string.app_version_current_version, versionName));

        Button upgrade = (Button) findViewById(R.id.upgrade_button);
        // The listener is attached even when the button ends up hidden. While it is GONE it cannot
        // be clicked, so onClick never sees the upgrade id in that case.
        upgrade.setOnClickListener(this);
        SharedPrefManager shared = SharedPrefManager.shared();
        if (shared.isAppNewVersionReleased()) {
            String newVersion = shared.getTheAppLastVersion();
            upgrade.setVisibility(View.VISIBLE);
            // The button text embeds the newest recorded version, not the installed one.
            upgrade.setText(getString(R.string.app_version_new_version, newVersion));
        } else {
            upgrade.setVisibility(View.GONE);
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        // The click is reported to VdsAgent before the id check, so clicks on any view routed here
        // are tracked.
        VdsAgent.onClick(this, view);
        if (view.getId() == R.id.upgrade_button) {
            SharedPrefManager shared = SharedPrefManager.shared();
            Intent upgradeIntent = new Intent(Intent.ACTION_VIEW);
            // The store address is taken from SharedPrefManager at click time, so it reflects the
            // latest stored value.
            upgradeIntent.setData(shared.getAppStoreUrl());
            startActivity(upgradeIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume and onPause must stay paired so the analytics session for this screen is opened
        // and closed.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
