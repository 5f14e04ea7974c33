/*
 * Shows the system settings screen, with two toggles backed by SharedPrefManager and two rows that
 * open web pages. When the activity is launched from a link whose last path segment is about or
 * policies, it opens the matching page and finishes without building its layout. Otherwise it sets
 * up the action bar and layout, routes each row's click to onClick and loads the toggle states
 * from preferences. The analytics agent is told of each resume and pause.
 */
package com.milador.musicplayalong.settings;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.milador.lib.ui.MiladorActivity;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.umeng.analytics.MobclickAgent;

public class AppSettingsActivityV3 extends MiladorActivity implements View.OnClickListener{

    private ToggleButton autoSleepToggle;
    private ToggleButton mobileNetworkNoticeToggle;
    private TextView versionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check the data from the web link
        Uri webUri = getIntent().getData();
        // Example: a link ending in /about opens the about page. A link ending in /settings, or
        // one with no path (null last segment), goes on to the normal screen.
        if(webUri != null){
            String lastPath = webUri.getLastPathSegment();
            if(TextUtils.equals(lastPath, "about")
                    || TextUtils.equals(lastPath, "policies")){
                if(TextUtils.equals(lastPath, "about")){
                    // click about us
                    onAboutUsClicked(getString(R.string.setting_system_about_us));
                }else{
                    // click policy
                    onTermClicked(getString(R.string.setting_system_term_and_privacy));
                }
                // Returning here skips setContentView, so the toggles are never looked up and
                // updateViews does not run for this launch.
                finish();
                return;
            }
        }

        //init actionbar
        ActionBarHelper.getGartetorActionBar(this, activityHelper,
                getString(R.string.setting_system_actionbar_title), true, null);


        // set content view.
        setContentView(R.layout.setting_system_layout_v3);

        // Clicks are handled on the whole row; onClick then flips the matching toggle in code.
        findViewById(R.id.item_auto_sleep).setOnClickListener(this);
        findViewById(R.id.item_mobile_network_notice).setOnClickListener(this);
        findViewById(R.id.item_about_us).setOnClickListener(this);
        findViewById(R.id.item_term_and_privacy).setOnClickListener(this);

        autoSleepToggle = (ToggleButton) findViewById(R.id.auto_sleep_toggle);
        mobileNetworkNoticeToggle = (ToggleButton) findViewById(R.id.mobile_network_notice_toggle);

        // Toggles are loaded from stored preferences only here, at creation, not again on resume.
        updateViews();
    }

    private void updateViews(){
        SharedPrefManager sharedPrefManager = SharedPrefManager.shared();
        autoSleepToggle.setChecked(sharedPrefManager.isPlayerAutoSleep());
        mobileNetworkNoticeToggle.setChecked(sharedPrefManager.isMobileNetworkNotice());

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        SharedPrefManager sharedPrefManager = SharedPrefManager.shared();
        switch (v.getId()){
            case R.id.item_auto_sleep:
                // The toggle is flipped first, and the preference is written from its new checked
                // state, so the view and the stored value always match.
                autoSleepToggle.toggle();
                sharedPrefManager.setPlayerAutoSleep(autoSleepToggle.isChecked());
                break;
            case R.id.item_mobile_network_notice:
                mobileNetworkNoticeToggle.toggle();
                sharedPrefManager.setMobileNetworkNotice(mobileNetworkNoticeToggle.isChecked());
                break;
            case R.id.item_about_us: // about us
                onAboutUsClicked(getString(R.string.setting_system_about_us));
                break;
            case R.id.item_term_and_privacy: // term & privacy
                onTermClicked(getString(R.string.setting_system_term_and_privacy));
                break;
        }
    }

    /**
     * Builds the URL from the about-us pattern resource and opens it in the simple web activity
     * with the given title. onTermClicked does the same with the policies pattern.
     */
    private void onAboutUsClicked(String title){
        startActivity(GartetorUtils.openSimpleWebActivity(GartetorUtils.loadUrlForSimpleWeb(
                        getApplicationContext(),
                        R.string.pattern_about_us,
                        title)));

    }
    private void onTermClicked(String title){
        startActivity(GartetorUtils.openSimpleWebActivity(GartetorUtils.loadUrlForSimpleWeb(
                        getApplicationContext(),
                        R.string.pattern_policies,
                        title)));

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
