/*
 * Main settings menu for a signed-in user. It sends the user to the sign-in menu instead when
 * there is no token or user id. Each row opens a settings screen through ACTION_EDIT intents. The
 * profile screen is started for a result, and a successful result closes this menu too.
 */
package com.milador.musicplayalong.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.milador.lib.ui.MiladorActivity;
import com.milador.musicplayalong.ActivityStartupHelper;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.user.MyProfileActivityV3;
import com.milador.musicplayalong.user.PrivacySettingsActivityV3;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.umeng.analytics.MobclickAgent;

public class SettingMainActivityV3 extends MiladorActivity implements View.OnClickListener {

    /**
     * Request code for the profile screen. A RESULT_OK returned under this code finishes this
     * activity in onActivityResult.
     */
    private static final int REQ_LOG_OUT = 0x01;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPrefManager pref = SharedPrefManager.shared();
        // Both a token and a user id are required. If either is null or empty, the sign-in menu
        // starts in a new task and this activity finishes.
        if (TextUtils.isEmpty(pref.getTokenId()) || TextUtils.isEmpty(pref.getUserId())) {
            ActivityStartupHelper.startSingMenuInNewTask(this);
            finish();
            // Returning here skips the layout and listener setup, since the activity is already
            // finishing.
            return;
        }
        ActionBarHelper.getGartetorActionBar(this, activityHelper, getString(R.string.setting_actionbar_title), true, null);
        setContentView(R.layout.setting_layout_v3);
        findViewById(R.id.item_my_profile).setOnClickListener(this);
        findViewById(R.id.item_my_privacy).setOnClickListener(this);
        findViewById(R.id.item_player).setOnClickListener(this);
        findViewById(R.id.item_system).setOnClickListener(this);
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

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.item_my_profile:
                goToMyProfile();
                break;
            case R.id.item_my_privacy:
                goToPrivacySettings();
                break;
            case R.id.item_player:
                goToPlayerBackgroundSettings();
                break;
            case R.id.item_system:
                goToAppSettings();
                break;
        }
    }

    /**
     * Started for a result, unlike the other screens, so that the profile screen can close this
     * menu by returning RESULT_OK.
     */
    private void goToMyProfile() {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setClass(getApplicationContext(), MyProfileActivityV3.class);
        startActivityForResult(intent, REQ_LOG_OUT);
    }

    private void goToPrivacySettings(){
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setClass(getApplicationContext(), PrivacySettingsActivityV3.class);
        startActivity(intent);
    }

    private void goToNotificationSettings() {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setClass(getApplicationContext(), NotificationSettingsActivityV3.class);
        startActivity(intent);
    }

    private void goToPlayerBackgroundSettings() {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        // Opens the player display settings screen that edits the cursor, page flip and background
        // preferences.
        intent.setClass(getApplicationContext(), PlayerBackgroundsActivity.class);
        startActivity(intent);
    }

    private void goToAppSettings() {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setClass(getApplicationContext(), AppSettingsActivityV3.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled here. Other result codes fall through with no action,
        // and only non-logout request codes are passed to the superclass.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQ_LOG_OUT:
                    finish();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }
}
