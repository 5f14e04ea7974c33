/*
 * Verifies a sign-up by having the user enter a 6-character code sent to the account passed in the
 * KEY_ACCOUNT extra. A handler-driven task redraws the option button every second and keeps it
 * disabled for five minutes after the last send. After that it becomes a resend action that
 * restarts the timer. onResume starts the ticking and onPause stops it. Confirm checks the code on
 * the server and finishes, setting RESULT_OK only when a user with an id comes back.
 */
package com.milador.musicplayalong.sign;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.AppErrorCode;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appwidget.GartetorActivity;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.widget.GartetorEditText;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class GartetorSignUpValidationActivity extends GartetorActivity implements GartetorEditText.TextValidateListener, View.OnClickListener {

    /**
     * Intent extra key under which callers pass the account to verify.
     */
    static String KEY_ACCOUNT = "account";
    /**
     * Resend lockout in seconds, here 300.
     */
    private static final int RESEND_PERIOD = 5 * 60;//second

    private Handler handler;
    private long validationCodeTimestamp;
    /**
     * Compares elapsed time with the lockout; for example, 125000 ms elapsed shows 300 - 125 = 175
     * seconds remaining.
     */
    private Runnable mUpdateTask = new Runnable() {
        @Override
        public void run() {

            TextView optionButton = (TextView) findViewById(R.id.option_button);
            long interval = System.currentTimeMillis() - validationCodeTimestamp;
            if (interval > RESEND_PERIOD * 1000) {
                optionButton.setEnabled(true);
                optionButton.setText(R.string.sign_up_validation_resend);
            } else {
                optionButton.setEnabled(false);
                optionButton.setText(getString(R.string.sign_up_validation_resend_countdown, RESEND_PERIOD - interval / 1000));
                // Reschedules itself each second while locked; once enabled, it stops posting.
                handler.postDelayed(mUpdateTask, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBarHelper.getGartetorActionBar(this, activityHelper, getString(R.string.sign_up_validation_title), true, null);
        setContentView(R.layout.sign_up_validation_layout_v3);

        String account = getIntent().getStringExtra(KEY_ACCOUNT);
        ((TextView) findViewById(R.id.headline_text)).setText(getString(R.string.sign_up_validation_headline, account));
        ((GartetorEditText) findViewById(R.id.field_code)).setTextValidateListener(this);
        findViewById(R.id.confirm_button).setOnClickListener(this);
        findViewById(R.id.option_button).setOnClickListener(this);

        // Opening the screen counts as the time of the first send, so resend starts locked for the
        // full period.
        validationCodeTimestamp = System.currentTimeMillis();
        // The handler must exist before onResume, which runs after onCreate and posts the task.
        handler = new Handler();
        updateViews();
    }

    @Override
    public String onValidate(GartetorEditText target, String value) {

        switch (target.getId()) {
            case R.id.field_code:
                if (TextUtils.isEmpty(value)) {
                    return AppErrorCode.getErrorMessage(this, 11020007);
                } else if (value.length() != 6) {
                    return AppErrorCode.getErrorMessage(this, 11020008);
                }
                break;
        }
        // Null signals that no rule failed.
        return null;
    }

    @Override
    public void onValidateChanged(GartetorEditText target, boolean valid) {
        updateViews();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.confirm_button:
                checkVerifyCode();
                break;
            case R.id.option_button:
                String account = getIntent().getStringExtra(KEY_ACCOUNT);

                subscribe(AppModelManager.shared().sendVerifyCodeBySignUp(account, getLoginTypeByAccount(account)),
                        new RxUtils.ResponseSubscriber<String>(GartetorSignUpValidationActivity.this, true) {

                            @Override
                            public void onResponseNext(String s) {
                                // Resetting the timestamp relocks the button; removeCallbacks
                                // first prevents a second ticking chain.
                                validationCodeTimestamp = System.currentTimeMillis();
                                handler.removeCallbacks(mUpdateTask);
                                handler.post(mUpdateTask);
                            }
                        });
                break;
        }
    }

    private void updateViews() {

        GartetorEditText code = (GartetorEditText) findViewById(R.id.field_code);
        if (code.isValid()) {
            findViewById(R.id.confirm_button).setEnabled(true);
        } else {
            findViewById(R.id.confirm_button).setEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing before posting keeps only one chain running after each resume.
        handler.removeCallbacks(mUpdateTask);
        handler.post(mUpdateTask);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the ticking while paused; onResume recomputes from the timestamp, so no time is
        // lost.
        handler.removeCallbacks(mUpdateTask);
    }

    private void checkVerifyCode() {
        String account = getIntent().getStringExtra(KEY_ACCOUNT);
        // The code is sent untrimmed, as entered.
        String verifyCode = ((GartetorEditText) findViewById(R.id.field_code)).getEditableText();
        subscribe(AppModelManager.shared().checkVerifyCode(account, getLoginTypeByAccount(account), verifyCode),
                new RxUtils.ResponseSubscriber<GartetorUser>(this) {
                    @Override
                    public void onResponseNext(GartetorUser gartetorUser) {
                        // A null user or an empty id finishes with no result code set.
                        if (gartetorUser != null && !TextUtils.isEmpty(gartetorUser.getUserId())) {
                            setResult(RESULT_OK);
                        }
                        finish();
                    }
                });
    }

    /**
     * Same mapping as the binding screen: "0" for mobile, "1" for email, otherwise null.
     */
    private String getLoginTypeByAccount(String account) {
        String type = null;
        if (GartetorUtils.isChinaMobileNumber(account)) {
            type = "0";
        } else if (GartetorUtils.isEmail(account)) {
            type = "1";
        }
        return type;
    }
}
