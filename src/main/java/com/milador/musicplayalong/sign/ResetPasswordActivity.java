/*
 * Sets the new password at the end of password recovery. The user id, verify code and permission
 * id are read from the intent extras. Two password fields check each other: the first must pass
 * GartetorUtils.isValidPassword, and the second must match it exactly. The reset button is enabled
 * only while both fields are valid. A click sends all four values through
 * AppModelManager.resetPassword. On success the screen finishes with RESULT_OK, which
 * ForgetPasswordValidationActivity passes on to its own caller.
 */
package com.milador.musicplayalong.sign;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.MiladorActivity;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.GartetorAPIResultHandlerV3;
import com.milador.musicplayalong.common.appmodel.entity3.AppErrorCode;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.widget.GartetorEditText;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

public class ResetPasswordActivity extends MiladorActivity implements GartetorEditText.TextValidateListener,
        View.OnClickListener {

    /**
     * Extra keys shared with ForgetPasswordValidationActivity, which writes them when starting
     * this screen.
     */
    public static final String KEY_VERIFY_CODE = "verify_code";
    public static final String KEY_PERMISSION_ID = "permission_id";

    private String userId;
    private String permissionId;
    /**
     * Holds the verified code from the previous step, not anything typed here; it is sent
     * unchanged with the reset request.
     */
    private String verifyCode;
    private GartetorEditText password;
    private GartetorEditText confirm;
    private Button resetButton;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        userId = getIntent().getStringExtra("extra_id");
        permissionId = getIntent().getStringExtra(KEY_PERMISSION_ID);
        verifyCode = getIntent().getStringExtra(KEY_VERIFY_CODE);

        ActionBarHelper.getGartetorActionBar(this, activityHelper, getString(R.string.redeem_history_empty_hint), true,
                null);

        // Views are looked up after the layout is set and before the listeners and updateViews use
        // them.
        setContentView(R.layout.redeem_history_item);

        password = (GartetorEditText) findViewById(R.id.field_password);
        confirm = (GartetorEditText) findViewById(R.id.have_click);
        resetButton = (Button) findViewById(R.id.redeem_button);

        password.setTextValidateListener(this);
        confirm.setTextValidateListener(this);

        resetButton.setOnClickListener(this);

        // The button starts disabled unless both fields already report valid.
        updateViews();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // The click is passed to VdsAgent before the normal dispatch below.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.redeem_button:
                // Only the first field's text is sent; the confirm field only gates the button
                // through validation.
                doResetPasswordRequest(password.getEditableText());
                break;

            default:
                break;
        }
    }

    @Override
    public String onValidate(GartetorEditText view, String text) {
        String error = null;

        switch (view.getId()) {
            case R.id.field_password:
                if (TextUtils.isEmpty(text)) {
                    // Both fields use the same code, 11020002, for empty input.
                    error = AppErrorCode.getErrorMessage(this, 11020002);
                } else if (!GartetorUtils.isValidPassword(text)) {
                    error = AppErrorCode.getErrorMessage(this, 11020004);
                } else {
                    // Once the password is accepted, its length is passed to the confirm field.
                    confirm.setTextReadyLength(text.length());
                }
                break;

            case R.id.have_click:
                if (TextUtils.isEmpty(text)) {
                    error = AppErrorCode.getErrorMessage(this, 11020002);
                } else if (!text.equals(password.getEditableText())) {
                    error = AppErrorCode.getErrorMessage(this, 11020005);
                }
                break;

            default:
                break;
        }

        return error;
    }

    @Override
    public void onValidateChanged(GartetorEditText view, boolean isValid) {
        // When the password's validity changes, a non-empty confirm field is checked again.
        // Otherwise a confirm that matched "pass1234" would stay valid after the password became
        // "pass12345".
        if (view.getId() == R.id.field_password && !TextUtils.isEmpty(confirm.getEditableText())) {
            confirm.validateText();
        }
        updateViews();
    }

    private void updateViews() {
        if (password.isValid() && confirm.isValid()) {
            resetButton.setEnabled(true);
        } else {
            resetButton.setEnabled(false);
        }
    }

    /**
     * The parameter is the typed text and shadows the password field inside this method.
     */
    private void doResetPasswordRequest(String password) {
        ProgressDialog dialog = GartetorUtils.showProgressDialog(this, R.layout.product_list_layout_filter_view, null);

        AppModelManager manager = AppModelManager.shared();
        GartetorAPIResultHandlerV3<String> handler = new ResetPasswordHandler();
        // The API declares a GartetorUser listener while the handler receives a String result.
        MusicPlayAlongTask<GartetorUser> task = manager.resetPassword(userId, verifyCode, permissionId, password,
                (TaskResultListener<GartetorUser>) (TaskResultListener) handler);

        handleProgress(task, dialog);
    }

    private class ResetPasswordHandler extends GartetorAPIResultHandlerV3<String> {
        @Override
        public void postException(int exception, String message) {
            onResetPasswordFailure(exception, message);
        }

        @Override
        public void postException(int exception, String message, List<PackedData.ExceptionPair> details) {
            onResetPasswordFailure(exception, message);
        }

        @Override
        public void postNeedRetry(MusicPlayAlongTask task, MusicPlayAlongManager manager) {
            ResetPasswordActivity.this.closeProgress();
            AlertDialogUtils.showNetworkNotWorkingDialog(ResetPasswordActivity.this, manager, task);
        }

        @Override
        protected void postResult(String info, String data) {
            onResetPasswordSuccessfully(data);
        }
    }

    private void onResetPasswordSuccessfully(String result) {
        closeProgress();

        // RESULT_OK goes back to ForgetPasswordValidationActivity, which forwards it and finishes
        // too, closing both recovery screens.
        setResult(RESULT_OK);
        finish();
    }

    private void onResetPasswordFailure(int errCode, String error) {
        // Failure only closes the dialog; the user stays here with both fields unchanged and can
        // try again.
        closeProgress();
    }

}
