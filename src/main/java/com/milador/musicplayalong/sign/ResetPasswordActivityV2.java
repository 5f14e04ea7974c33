/*
 * Walks the user through a password reset on one screen that switches between steps instead of
 * opening new activities: enter an account, enter the code sent to it, then enter a new password.
 * currType holds the visible step and preType holds the step to return to. Every step change goes
 * through showCurrentView, which toggles the three row groups and relabels the shared views.
 * Sending a code starts a 60-second CountDownTimer whose presence drives updateViews. Checking the
 * code stores authCode, which resetPassword later sends with the encrypted password, and both the
 * back button and the back key go through goBack so earlier steps come back instead of the screen
 * closing.
 */
package com.milador.musicplayalong.sign;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milador.lib.utility.SecureUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.analytic.UMengAnalyticManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.AuthCodeEntity;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appwidget.GartetorActivity;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.umeng.analytics.MobclickAgent;

public class ResetPasswordActivityV2 extends GartetorActivity implements View.OnClickListener {
    /**
     * Step identifiers stored in currType and preType and handled by showCurrentView; any other
     * value leaves the layout as it was.
     */
    public static final int TYPE_ACOUND = 1; // default
    public static final int TYPE_PHONE_CODE = 2;
    public static final int TYPE_EMAIL_CODE = 3;
    public static final int TYPE_NEW_PWD = 4;

    /**
     * Visible step; onClick and goBack read it to decide what the continue and back buttons do.
     */
    private int currType = TYPE_ACOUND;
    /**
     * Step shown before currType, used only when going back from the new-password step; it is 0
     * until the first step change sets it.
     */
    private int preType = 0;
    /**
     * Whole seconds left on the resend countdown, written by onTick and shown by updateViews.
     */
    private int countDownTick;

    private TextView tv_title;
    private TextView tv_detail;
    private TextView tv_acount;
    private TextView countdown_text;
    private Button btn_send_verify_code;
    private Button btn_sign_up;
    private EditText edit_account;
    private EditText edit_code;
    private EditText edit_password;

    /**
     * Non-null exactly while a resend countdown runs; updateViews checks this reference, not a
     * flag, so every cancel in this class also sets it to null.
     */
    private CountDownTimer countDownTimer;
    /**
     * authCode comes from a successful code check and is what resetPassword sends with the new
     * password; acount_num is the trimmed phone number or email from the first step, reused for
     * sending and checking codes.
     */
    private String authCode, acount_num;

    private RelativeLayout rl_acount, rl_code, rl_conform_pwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password_v2);

        initViews();
    }

    private void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(this);

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_detail = (TextView) findViewById(R.id.tv_detail);
        tv_acount = (TextView) findViewById(R.id.tv_acount);
        edit_account = (EditText) findViewById(R.id.edit_account);
        edit_code = (EditText) findViewById(R.id.edit_code);
        btn_send_verify_code = (Button) findViewById(R.id.btn_send_verify_code);
        btn_send_verify_code.setOnClickListener(this);
        countdown_text = (TextView) findViewById(R.id.countdown_text);
        edit_password = (EditText) findViewById(R.id.edit_password);
        btn_sign_up = (Button) findViewById(R.id.btn_sign_up);
        btn_sign_up.setOnClickListener(this);

        rl_acount = (RelativeLayout) findViewById(R.id.rl_account);
        rl_code = (RelativeLayout) findViewById(R.id.rl_code);
        rl_conform_pwd = (RelativeLayout) findViewById(R.id.rl_conform_pwd);

        showCurrentView(TYPE_ACOUND);
    }

    /**
     * Only switches which row groups are visible and relabels the shared views; it never changes
     * currType or preType, so callers set those themselves. The new-password step reuses the
     * account row with its own label and hint and clears its text.
     */
    private void showCurrentView(int type) {
        switch (type) {
            case TYPE_ACOUND:
                rl_acount.setVisibility(View.VISIBLE);
                rl_code.setVisibility(View.GONE);
                rl_conform_pwd.setVisibility(View.GONE);

                tv_title.setText(getString(R.string.reset_pwd_title));
                tv_detail.setText(getString(R.string.send_verification_code));
                tv_acount.setText(getString(R.string.account));
                edit_account.setText("");
                edit_account.setHint(getString(R.string.enter_phone_or_email_num));
                break;

            case TYPE_PHONE_CODE:
                tv_title.setText(getString(R.string.enter_phone_verification_code));
                // acount_num fills the placeholder in the sent-code message, so it must be set
                // before this step is shown.
                tv_detail.setText(String.format(getString(R.string.already_sent_phone_verification_code), acount_num));
                edit_code.setText("");

                rl_acount.setVisibility(View.GONE);
                rl_code.setVisibility(View.VISIBLE);
                rl_conform_pwd.setVisibility(View.GONE);
                break;
            case TYPE_EMAIL_CODE:
                tv_title.setText(getString(R.string.enter_email_verification_code));
                tv_detail.setVisibility(View.VISIBLE);
                tv_detail.setText(String.format(getString(R.string.already_sent_email_verification_code), acount_num));

                rl_acount.setVisibility(View.GONE);
                rl_code.setVisibility(View.VISIBLE);
                rl_conform_pwd.setVisibility(View.GONE);
                break;
            case TYPE_NEW_PWD:
                tv_title.setText(getString(R.string.enter_ur_new_pwd));
                tv_detail.setVisibility(View.GONE);

                rl_acount.setVisibility(View.VISIBLE);
                rl_code.setVisibility(View.GONE);
                rl_conform_pwd.setVisibility(View.VISIBLE);
                tv_acount.setText(getString(R.string.my_profile_dialog_hint_new_password));
                edit_account.setText("");
                edit_account.setHint(getString(R.string.enter_new_pwd));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                goBack(currType);
                break;
            // The resend button keeps the current step (shouldGoto false) and only restarts the
            // countdown once the server accepts the request.
            case R.id.btn_send_verify_code:
                sendVerifyCode(currType,false);
                break;
            case R.id.btn_sign_up:
                switch (currType) {
                    case TYPE_ACOUND:
                        UMengAnalyticManager.getInstance().setAnalyticEventID("FindPasswordAccount_ContinueButton").trace();
                        // The account is read only here. Anything GartetorUtils.isEmail rejects,
                        // including an empty entry, goes to the phone-code step.
                        acount_num = edit_account.getEditableText().toString().trim();
                        //define if is phone num / email
                        boolean isEmail = GartetorUtils.isEmail(acount_num);
                        // The step changes only after the server confirms the code was sent,
                        // inside sendVerifyCode's success callback.
                        sendVerifyCode(isEmail ? TYPE_EMAIL_CODE : TYPE_PHONE_CODE, true);
                        break;

                    case TYPE_PHONE_CODE:
                    case TYPE_EMAIL_CODE:
                        UMengAnalyticManager.getInstance().setAnalyticEventID("FindPasswordSendCode_ContinueButton").trace();
                        checkVerifyCode();
                        break;
                    case TYPE_NEW_PWD:
                        UMengAnalyticManager.getInstance().setAnalyticEventID("FindPasswordNew_ContinueButton").trace();
                        // authCode was stored by checkVerifyCode when this step was entered.
                        resetPassword(authCode);
                        break;
                }
                break;
        }
    }

    /**
     * The parameter shadows the field, so the field is written as this.currType. From a code step
     * it always returns to the account step; from the new-password step it returns to the code
     * step saved in preType.
     */
    private void goBack(int currType) {
        switch (currType) {
            case TYPE_ACOUND: {
                UMengAnalyticManager.getInstance().setAnalyticEventID("FindPasswordAccount_BackButton").trace();
                finish();
            }
            break;

            case TYPE_PHONE_CODE:
            case TYPE_EMAIL_CODE:
                UMengAnalyticManager.getInstance().setAnalyticEventID("FindPasswordSendCode_BackButton").trace();
                // Cancelling alone would leave updateViews seeing a non-null timer and keep
                // showing the countdown, so the field is cleared before updateViews runs.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                updateViews();
                showCurrentView(TYPE_ACOUND);
                preType = TYPE_ACOUND;
                this.currType = TYPE_ACOUND;
                break;

            case TYPE_NEW_PWD:
                UMengAnalyticManager.getInstance().setAnalyticEventID("FindPasswordNew_BackButton").trace();
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                updateViews();
                // Returns to the phone or email code step without sending a new code or restarting
                // the countdown.
                showCurrentView(preType);
                this.currType = preType;
                preType = TYPE_ACOUND;
                break;

        }
    }

    /**
     * Sends the stored account with the trimmed code; the returned AuthCodeEntity carries the code
     * that authorizes the reset. On failure the step stays the same and the server's message is
     * shown in a toast.
     */
    private void checkVerifyCode() {
        final String code = edit_code.getEditableText().toString().trim();
        subscribe(AppModelManager.shared().checkForgotPwdVertifyCode(this.acount_num, code),
                new RxUtils.ResponseSubscriber<AuthCodeEntity>(this) {
                    @Override
                    public void onResponseNext(AuthCodeEntity entity) {
                        // preType must take the code step before currType moves on, so goBack can
                        // return to it.
                        preType = currType;
                        currType = TYPE_NEW_PWD;
                        //update auth code
                        authCode = entity.getCode();
                        //same as goto next step activity
                        showCurrentView(currType);
                    }

                    @Override
                    public void onResponseError(Throwable e) {
                        Toast.makeText(ResetPasswordActivityV2.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * account_type is the step to show when shouldGoto is true. The first step passes the email or
     * phone step; the resend button passes the current step with shouldGoto false, so only the
     * countdown restarts.
     */
    private void sendVerifyCode(final int account_type, final boolean shouldGoto) {
        subscribe(AppModelManager.shared().sendForgotPwdVertifyCode(this.acount_num),
                new RxUtils.ResponseSubscriber<String>(this, true) {
                    @Override
                    public void onResponseNext(String unused) {
                        if (shouldGoto) {
                            showCurrentView(account_type);
                            // currType still holds the step the request started from, so a request
                            // from the first step leaves preType as TYPE_ACOUND.
                            preType = currType;
                            currType = account_type;
                        }

                        onSendVerifyCode();
                    }

                    @Override
                    public void onResponseError(Throwable e) {
                        Toast.makeText(ResetPasswordActivityV2.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Any running timer is cancelled before the new one starts, so only one timer ever calls
     * updateViews. The last updateViews hides the resend button right away instead of waiting for
     * the first tick.
     */
    private void onSendVerifyCode() {
        edit_code.requestFocus();

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long leftMilsecond) {
                // The cast applies before the division; with 59,400 ms left this gives 59,
                // dropping the fraction.
                countDownTick = (int) leftMilsecond / 1000;
                updateViews();
            }

            @Override
            public void onFinish() {
                // Cleared before updateViews so the resend button comes back when time runs out.
                countDownTimer = null;
                updateViews();
            }
        }.start();

        updateViews();
    }

    /**
     * code is the authCode from the code check, and the trimmed password goes through encryptData
     * before it is sent. On success the returned user is handed to GartetorUtils.onResetPwd and
     * the screen closes.
     */
    private void resetPassword(String code) {
        String password = edit_password.getEditableText().toString().trim();

        subscribe(AppModelManager.shared().resetPwd(code, encryptData(password)),
                new RxUtils.ResponseSubscriber<GartetorUser>(this, true) {
                    @Override
                    public void onResponseNext(GartetorUser user) {
                        GartetorUtils.onResetPwd(ResetPasswordActivityV2.this, user);
                        finish();
                    }

                    @Override
                    public void onResponseError(Throwable e) {
                        Toast.makeText(ResetPasswordActivityV2.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Whether the countdown label or the resend button shows depends only on countDownTimer being
     * non-null. The button text is reset to the resend label whenever no countdown runs.
     */
    private void updateViews() {
        boolean counting = countDownTimer != null;

        if (!counting) {
            btn_send_verify_code.setText(R.string.bind_send_verify_again);
        }

        btn_send_verify_code.setEnabled(!counting);

        if (counting) {
            countdown_text.setVisibility(View.VISIBLE);
            btn_send_verify_code.setVisibility(View.GONE);
            // The label shows the remaining whole seconds from countDownTick.
            countdown_text.setText("已发送 " + countDownTick + "s");

        } else {
            countdown_text.setVisibility(View.GONE);
            btn_send_verify_code.setVisibility(View.VISIBLE);
        }
    }

    // Encrypts the password with the DES key; returns the input unchanged if encryption fails
    static String encryptData(String data) {
        final String DES_KEY = SecureUtils.getDESKey(null, 0);
        try {
            data = SecureUtils.desEncrypt(DES_KEY, data);
        } catch (Exception e) {
            Log.e("Error", "encrypt data fail: " + e);
        }
        return data;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event is handled, so holding the key doesn't step back
        // repeatedly. Returning true stops the activity from closing on later steps, where goBack
        // changes step instead of finishing.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            goBack(currType);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void setPageStart() {
        // Both page hooks report the same page name whichever step is visible.
        MobclickAgent.onPageStart("FindPasswordAccount");
    }

    @Override
    protected void setPageEnd() {
        MobclickAgent.onPageEnd("FindPasswordAccount");
    }
}
