/*
 * Runs the one-time-code step of password recovery. It shows which address or number the code was
 * sent to, accepts a six-character code, and lets the user ask for a new code once a 300-second
 * countdown has run. A valid code is sent to AppModelManager.forgetPasswordVerify. On success the
 * returned user id, verify code and permission id are passed to ResetPasswordActivity. Whatever
 * result that screen returns is passed back to this screen's caller. The countdown runnable, the
 * Handler and validationCodeTimestamp are shared by the resend flow and the lifecycle callbacks.
 */
package com.milador.musicplayalong.sign;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.MiladorActivity;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.GartetorAPIResultHandlerV3;
import com.milador.musicplayalong.common.appmodel.entity3.AppErrorCode;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.ForgetPasswordValidation;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.widget.GartetorEditText;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

public class ForgetPasswordValidationActivity extends MiladorActivity implements GartetorEditText.TextValidateListener,
        View.OnClickListener {

    /**
     * Read from the "extra_id" extra and sent with the typed code when verifying.
     */
    private String userId;
    /**
     * Read from the "extra_account" extra; it picks the prompt text and is sent again when a new
     * code is requested.
     */
    private String account;

    private Handler handler;
    /**
     * Wall-clock milliseconds the countdown measures from; set in onCreate and reset after each
     * successful resend.
     */
    private long validationCodeTimestamp;
    private GartetorEditText code;
    private Button validateButton;
    private TextView resendButton;

    /**
     * In seconds; mUpdateTask multiplies by 1000 to compare with the elapsed milliseconds.
     */
    private static int RESEND_PERIOD = 300; // sec

    /**
     * Ticks once a second: it keeps the resend view disabled with the remaining seconds until the
     * period has passed, then enables it.
     */
    private Runnable mUpdateTask = new Runnable() {
        @Override
        public void run() {
            long timePass = System.currentTimeMillis() - validationCodeTimestamp;
            // The comparison is strict, so at exactly 300000 ms the countdown shows 0 and
            // schedules one more tick before enabling.
            if (timePass > 1000 * RESEND_PERIOD) {
                resendButton.setEnabled(true);
                resendButton.setText(R.string.dialog_title_collection);
            } else {
                resendButton.setEnabled(false);
                String format = getString(R.string.dialog_title_network);
                // Integer division truncates: 12,345 ms elapsed gives 12, so the format receives
                // 288.
                resendButton.setText(String.format(format, RESEND_PERIOD - timePass / 1000));
                // The task is only reposted here, so ticking stops by itself once the resend view
                // is enabled.
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        account = getIntent().getStringExtra("extra_account");
        userId = getIntent().getStringExtra("extra_id");

        ActionBarHelper.getGartetorActionBar(this, activityHelper, getString(R.string.forgot_password), true, null);

        setContentView(R.layout.sign_up_layout_v3);

        // The views must be looked up before onEmail, onMobile and updateViews, which all use
        // them.
        code = (GartetorEditText) findViewById(R.id.head_image);
        validateButton = (Button) findViewById(R.id.redeem_button);
        resendButton = (TextView) findViewById(R.id.name);

        // An account that is neither an email nor a China mobile number leaves the prompt view
        // with its layout text.
        if (GartetorUtils.isEmail(account)) {
            onEmail(account);
        } else if (GartetorUtils.isChinaMobileNumber(account)) {
            onMobile(account);
        }

        code.setTextValidateListener(this);

        validateButton.setOnClickListener(this);
        resendButton.setOnClickListener(this);

        // The countdown starts when this screen is created. The Handler must exist before onResume
        // posts the task.
        validationCodeTimestamp = System.currentTimeMillis();
        handler = new Handler();

        // Sets the initial enabled state of the button from the code field's validity.
        updateViews();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // The click is passed to VdsAgent before the normal dispatch below.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.redeem_button:
                // Sends the stored user id together with the code as currently typed.
                doOTPValidate(userId, code.getEditableText());
                break;

            case R.id.name:
                reSend(account);
                break;

            default:
                break;
        }
    }

    @Override
    public String onValidate(GartetorEditText view, String text) {
        // A null return means the text is accepted.
        String error = null;

        switch (view.getId()) {
            case R.id.head_image:
                // Only the length is checked: "" gives error 11020007, "12345" gives 11020008,
                // "123456" returns null.
                if (TextUtils.isEmpty(text)) {
                    error = AppErrorCode.getErrorMessage(this, 11020007);
                } else if (text.length() != 6) {
                    error = AppErrorCode.getErrorMessage(this, 11020008);
                }
                break;

            default:
                break;
        }

        return error;
    }

    @Override
    public void onValidateChanged(GartetorEditText view, boolean isValid) {
        updateViews();
    }

    private void updateViews() {
        if (code.isValid()) {
            validateButton.setEnabled(true);
        } else {
            validateButton.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10000 is the request code used when ResetPasswordActivity is started, so its result code
        // is forwarded to this screen's caller.
        if (requestCode == 10000) {
            setResult(resultCode);
        }
        // This screen finishes on any returned result, whatever the request code.
        finish();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Removing first keeps a second copy of the task from being queued on each resume, which
        // would make the countdown tick twice per second.
        handler.removeCallbacks(mUpdateTask);
        handler.post(mUpdateTask);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Ticking stops while paused. No time is lost, because onResume recomputes the remaining
        // time from the stored timestamp.
        handler.removeCallbacks(mUpdateTask);
    }

    /**
     * Fills the prompt format with the account text; onMobile does the same for phone numbers.
     */
    private void onEmail(String email) {
        String format = getString(R.string.dialog_message_network);
        TextView textView = (TextView) findViewById(R.id.zxing_framing_rect);
        textView.setText(String.format(format, email));
    }

    private void onMobile(String mobile) {
        String format = getString(R.string.dialog_message_network);
        TextView textView = (TextView) findViewById(R.id.zxing_framing_rect);
        textView.setText(String.format(format, mobile));
    }

    private void reSend(String account) {
        ProgressDialog dialog = GartetorUtils.showProgressDialog(this, R.layout.product_list_layout_filter_view, null);

        AppModelManager manager = AppModelManager.shared();
        GartetorAPIResultHandlerV3<GartetorUser> handler = new ReSendVerifyCodeHandler();
        // Requests a new code for the same account; the outcome arrives in
        // ReSendVerifyCodeHandler.
        MusicPlayAlongTask task = manager.forgetPassword(account, handler);

        handleProgress(task, dialog);
    }

    private void reSendCompleted(String userId) {
        closeProgress();

        // A successful resend restarts the full 300-second lockout, and the task is re-posted so
        // the view is disabled at once.
        validationCodeTimestamp = System.currentTimeMillis();

        handler.removeCallbacks(mUpdateTask);
        handler.post(mUpdateTask);
    }

    private void onReSendFailure(int errCode, String error) {
        // Only the progress dialog is closed; the countdown and the resend view stay as they were.
        closeProgress();
    }

    private class ReSendVerifyCodeHandler extends GartetorAPIResultHandlerV3<GartetorUser> {
        @Override
        public void postException(int exception, String message) {
            onReSendFailure(exception, message);
        }

        @Override
        public void postException(int exception, String message, List<PackedData.ExceptionPair> details) {
            onReSendFailure(exception, message);
        }

        @Override
        protected void postResult(String info, GartetorUser data) {
            // A null payload is turned into an empty id rather than being dereferenced.
            String id = data == null ? "" : data.getUserId();
            reSendCompleted(id);
        }
    }

    private void doOTPValidate(String userId, String code) {
        ProgressDialog dialog = GartetorUtils.showProgressDialog(this, R.layout.product_list_layout_filter_view, null);

        AppModelManager manager = AppModelManager.shared();
        GartetorAPIResultHandlerV3<ForgetPasswordValidation> handler = new ForgetPwdVerifyHandler();
        // The outcome arrives in ForgetPwdVerifyHandler: success, failure or a retry request.
        MusicPlayAlongTask task = manager.forgetPasswordVerify(userId, code, handler);

        handleProgress(task, dialog);
    }

    private void onValidatedOTP(ForgetPasswordValidation validate) {
        closeProgress();

        // A successful call with no payload only closes the dialog and leaves the user on this
        // screen.
        if (validate != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra("extra_id", validate.getUserId());
            // These extras use the same keys that ResetPasswordActivity reads in its onCreate.
            intent.putExtra(ResetPasswordActivity.KEY_VERIFY_CODE, validate.getVerifyCode());
            intent.putExtra(ResetPasswordActivity.KEY_PERMISSION_ID, validate.getPermissionId());

            intent.setClass(getApplicationContext(), ResetPasswordActivity.class);
            startActivityForResult(intent, 10000);
        }
    }

    private void onOTPValidationFailure(int errCode, String error) {
        closeProgress();

        // The server's message is shown on the code field, and the button state is then
        // re-evaluated.
        code.setErrorText(error);
        updateViews();
    }

    private class ForgetPwdVerifyHandler extends GartetorAPIResultHandlerV3<ForgetPasswordValidation> {
        @Override
        public void postException(int exception, String message) {
            onOTPValidationFailure(exception, message);
        }

        @Override
        public void postException(int exception, String message, List<PackedData.ExceptionPair> details) {
            onOTPValidationFailure(exception, message);
        }

        @Override
        protected void postResult(String info, ForgetPasswordValidation data) {
            onValidatedOTP(data);
        }

        @Override
        public void postNeedRetry(MusicPlayAlongTask task, MusicPlayAlongManager manager) {
            // The progress dialog is closed before the network dialog is shown, and the task and
            // manager are handed to that dialog.
            ForgetPasswordValidationActivity.this.closeProgress();
            AlertDialogUtils.showNetworkNotWorkingDialog(ForgetPasswordValidationActivity.this, manager, task);
        }
    }

}
