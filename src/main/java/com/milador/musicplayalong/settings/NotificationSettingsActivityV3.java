/*
 * Shows the system's per-app notification permission in a toggle and sends the user to the system
 * notification settings to change it. The toggle only mirrors state: it is refreshed in onResume,
 * so when the user returns from the system screen it shows whatever they chose there. Analytics
 * sessions are opened in onResume and closed in onPause.
 */
package com.milador.musicplayalong.settings;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.widget.ToggleButton;

import com.milador.lib.ui.MiladorActivity;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.umeng.analytics.MobclickAgent;

/**
 * Shows whether the system lets the app post notifications; the row opens the system's
 * notification settings of the app, where they are turned on or off.
 */
public class NotificationSettingsActivityV3 extends MiladorActivity implements View.OnClickListener {

    private ToggleButton notificationToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarHelper.getGartetorActionBar(this, activityHelper,
                getString(R.string.setting_notification_actionbar_title), true, null);
        setContentView(R.layout.setting_notification_layout_v3);
        findViewById(R.id.item_notification).setOnClickListener(this);
        // No listener is attached to the toggle; only the row's click is handled.
        notificationToggle = (ToggleButton) findViewById(R.id.notification_toggle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The state is read again on every return, since it is changed in the system's screen.
        notificationToggle.setChecked(NotificationManagerCompat.from(this).areNotificationsEnabled());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // The click-tracking hook runs before the handler's own logic.
        VdsAgent.onClick(this, v);
        // The action opens the system notification settings, and the package extra selects this
        // app's page within them.
        if (v.getId() == R.id.item_notification) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intent);
        }
    }
}
