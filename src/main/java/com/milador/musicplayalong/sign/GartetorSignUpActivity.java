/*
 * Runs the sign-up screen, where the user enters an account (a mobile number or an email), a
 * verification code, a password, a confirmation of it and a nickname. Each field calls onValidate
 * for its error message, and onValidateChanged then calls updateViews to enable or disable the two
 * buttons. The send-code button asks AppModelManager for a code and, on success, starts a
 * 60-second countdown held in countDownTimer, which keeps that button disabled until it ends. The
 * sign-up button submits the trimmed fields; on success the activity returns RESULT_OK and
 * finishes, and on an API failure it shows the error inline or in a dialog.
 */
package com.milador.musicplayalong.sign;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.ui.TaskRunner;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.api.GartetorApiFailureExceptionV3;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.AppErrorCode;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appwidget.GartetorActivity;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.widget.GartetorEditText;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class GartetorSignUpActivity extends GartetorActivity implements
		View.OnClickListener, GartetorEditText.TextValidateListener {
	/**
	 * Intent extra keys read in onCreate to prefill the account and password fields; they are
	 * package-visible so other classes in this package can use them when starting this activity.
	 */
	static String KEY_ACCOUNT = "account";
	static String KEY_PASSWORD = "password";

	/**
	 * Set only while the resend countdown runs; updateViews keeps the send button disabled while
	 * it is non-null, and onFinish sets it back to null.
	 */
	private CountDownTimer countDownTimer;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		ActionBarHelper.getGartetorActionBar(this, activityHelper,
				getString(R.string.sign_up_title), true, null);

		setContentView(R.layout.sign_up_layout_v3);

		((GartetorEditText) findViewById(R.id.field_account))
				.setTextValidateListener(this);
		((GartetorEditText) findViewById(R.id.field_verify_code))
				.setTextValidateListener(this);
		((GartetorEditText) findViewById(R.id.field_password))
				.setTextValidateListener(this);
		((GartetorEditText) findViewById(R.id.field_confirm_password))
				.setTextValidateListener(this);
		((GartetorEditText) findViewById(R.id.field_nickname))
				.setTextValidateListener(this);

		// Both buttons go to onClick, which picks the action by view id.
		findViewById(R.id.btn_send_verify_code).setOnClickListener(this);
		findViewById(R.id.btn_sign_up).setOnClickListener(this);

		String input = getIntent().getStringExtra(KEY_ACCOUNT);
		if (input != null)
			((GartetorEditText) findViewById(R.id.field_account))
					.setEditableText(input);

		input = getIntent().getStringExtra(KEY_PASSWORD);
		if (input != null)
			((GartetorEditText) findViewById(R.id.field_password))
					.setEditableText(input);

		TextView termsView = (TextView) findViewById(R.id.service_notice);
		// Builds the notice text with a policy URL from loadUrlForSimpleWeb, then renders it as
		// HTML with LinkMovementMethod so its links can be tapped.
		String terms_policy = getString(R.string.sign_up_policy,
				GartetorUtils.loadUrlForSimpleWeb(getApplicationContext(),
						R.string.pattern_policies,
						getString(R.string.global_terms_n_privacy_policy)));
		termsView.setText(Html.fromHtml(terms_policy));
		termsView.setMovementMethod(LinkMovementMethod.getInstance());

		// Sets the first enabled state of both buttons from the fields as they are now, including
		// any prefilled values.
		updateViews();
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		// Reports the click to the VdsAgent analytics agent before dispatching it.
		VdsAgent.onClick(this,v);

		switch (v.getId()) {
		case R.id.btn_send_verify_code:
			sendVerifyCode();
			break;
		case R.id.btn_sign_up:
			signUp();
			break;
		}
	}

	/**
	 * A new handler is registered both as result listener and as exception listener; the
	 * TaskRunner reads the account only when the task runs, and showProgress shows progress for
	 * the task that AppModelManager returns.
	 */
	private void sendVerifyCode() {
		ModelApi.ModelApiBuilder apiBuilder = modelApiBuilder();
		apiBuilder.setPostResultListener(new SendVerifyCodeHandler());
		apiBuilder.setPostExceptionListener(new SendVerifyCodeHandler());
		ModelApi api = apiBuilder.create();
		api.start(new TaskRunner<String>() {
			@Override
			public void run(ModelApi api,
					TaskResultListener<String> resultAdapter) {
				String account = ((GartetorEditText) findViewById(R.id.field_account))
						.getEditableText().trim();
				// The login type passed is "0" for a mobile number and "1" for an email, as chosen
				// by getLoginTypeByAccount.
				api.showProgress(AppModelManager.shared()
						.sendVerifyCodeBySignUp(account,
								getLoginTypeByAccount(account), resultAdapter));
			}
		});
	}

	private class SendVerifyCodeHandler implements
			ModelApi.PostResultListener<String>,
			ModelApi.PostExceptionListener {
		@Override
		public boolean postResult(ModelApi modelApi, String action, String result) {
			modelApi.closeProgress();
			// Moves focus to the inner edit_text of the verify-code field so the user can type the
			// code that was sent.
			findViewById(R.id.field_verify_code).findViewById(R.id.edit_text)
					.requestFocus();

			// Cancels any earlier timer first, so only one countdown writes to the button label.
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			// Runs 60,000 ms and ticks every 1,000 ms; with 42,500 ms left, integer division gives
			// 42, so the label reads the send text followed by "(42)".
			countDownTimer = new CountDownTimer(1000 * 60, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					String countDownString = getString(R.string.bind_send_verify_button)
							+ "(" + millisUntilFinished / 1000 + ")";
					((Button) findViewById(R.id.btn_send_verify_code))
							.setText(countDownString);
				}

				@Override
				public void onFinish() {
					// Cleared before updateViews so that the send button can be enabled again and
					// its label reset.
					countDownTimer = null;
					updateViews();
				}
			};
			countDownTimer.start();

			// Runs right after start, so the send button is disabled at once because
			// countDownTimer is now non-null.
			updateViews();
			return false;
		}

		@Override
		public boolean postException(ModelApi modelApi, MusicPlayAlongTask task,
				MusicPlayAlongManager manager, Throwable exception) {
			modelApi.closeProgress();
			// Only API failures show a dialog; for any other throwable the progress is closed and
			// nothing else happens.
			if (exception instanceof GartetorApiFailureExceptionV3) {
				GartetorApiFailureExceptionV3 gartetorApiFailureException = (GartetorApiFailureExceptionV3) exception;
				AlertDialogUtils.showDialog(GartetorSignUpActivity.this,
						R.drawable.ic_popup_question_mark,
						R.drawable.bg_dialog_solid, null,
						gartetorApiFailureException.getFormatedMessage(), null,
						null, null,
						getString(R.string.global_button_confirm), null, true);
			}
			return false;
		}
	}

	/**
	 * Same builder pattern as sendVerifyCode; all four values are read and trimmed when the task
	 * runs, not when the button is tapped.
	 */
	private void signUp() {
		ModelApi.ModelApiBuilder apiBuilder = modelApiBuilder();
		apiBuilder.setPostResultListener(new SignUpHandler());
		apiBuilder.setPostExceptionListener(new SignUpHandler());
		ModelApi api = apiBuilder.create();
		api.start(new TaskRunner<GartetorUser>() {
			@Override
			public void run(ModelApi api,
					TaskResultListener<GartetorUser> resultAdapter) {
				String account = ((GartetorEditText) findViewById(R.id.field_account))
						.getEditableText().trim();
				String password = ((GartetorEditText) findViewById(R.id.field_password))
						.getEditableText().trim();
				String nickName = ((GartetorEditText) findViewById(R.id.field_nickname))
						.getEditableText().trim();
				String verifyCode = ((GartetorEditText) findViewById(R.id.field_verify_code))
						.getEditableText().trim();
				api.showProgress(AppModelManager.shared().signUp(account,
						password, nickName, verifyCode, resultAdapter));
			}
		});
	}

	private class SignUpHandler implements
			ModelApi.PostResultListener<GartetorUser>,
			ModelApi.PostExceptionListener {
		@Override
		public boolean postResult(ModelApi modelApi, String action,
				GartetorUser result) {
			modelApi.closeProgress();
			// Tells the calling activity that sign-up succeeded before closing this screen.
			setResult(RESULT_OK);
			finish();
			return false;
		}

		@Override
		public boolean postException(ModelApi modelApi, MusicPlayAlongTask task,
				MusicPlayAlongManager manager, Throwable exception) {
			modelApi.closeProgress();
			if (exception instanceof GartetorApiFailureExceptionV3) {
				GartetorApiFailureExceptionV3 gartetorApiFailureException = (GartetorApiFailureExceptionV3) exception;
				switch (gartetorApiFailureException.getErrorCode()) {
				// This code is shown as error text on the account field rather than in a dialog,
				// and updateViews then re-evaluates both buttons.
				case 20000014:
					((GartetorEditText) findViewById(R.id.field_account))
							.setErrorText(gartetorApiFailureException
									.getFormatedMessage());
					updateViews();
					break;
				case 20000017:
				case 20000072:
					AlertDialogUtils.showDialog(GartetorSignUpActivity.this,
							R.drawable.ic_popup_question_mark,
							R.drawable.bg_dialog_solid, null,
							gartetorApiFailureException.getFormatedMessage(),
							null, null, null,
							getString(R.string.global_button_confirm), null,
							true);
					break;
				default:
					AlertDialogUtils.showDialog(GartetorSignUpActivity.this,
							R.drawable.ic_popup_question_mark,
							R.drawable.bg_dialog_solid, null,
							gartetorApiFailureException.getFormatedMessage(),
							null, null, null,
							getString(R.string.global_button_confirm), null,
							true);
					break;
				}
			}
			return false;
		}
	}

	/**
	 * Returns "0" for a China mobile number, "1" for an email, and null otherwise; onValidate
	 * rejects accounts that match neither check.
	 */
	private String getLoginTypeByAccount(String account) {
		if (GartetorUtils.isChinaMobileNumber(account)) {
			return "0";
		} else if (GartetorUtils.isEmail(account)) {
			return "1";
		} else {
			return null;
		}
	}

	@Override
	public String onValidate(GartetorEditText editText, String text) {
		String errorMessage = "";
		switch (editText.getId()) {
		case R.id.field_account:
			if (TextUtils.isEmpty(text.trim())) {
				errorMessage = AppErrorCode.getErrorMessage(this, 11020001);
			} else {
				if (!GartetorUtils.isChinaMobileNumber(text.trim())
						&& !GartetorUtils.isEmail(text.trim())) {
					errorMessage = AppErrorCode.getErrorMessage(this, 11020003);
				}
			}
			break;
		case R.id.field_verify_code:
			if (TextUtils.isEmpty(text.trim())) {
				errorMessage = AppErrorCode.getErrorMessage(this, 11020007);
			} else {
				if (text.length() != 6) {
					errorMessage = AppErrorCode.getErrorMessage(this, 11020008);
				}
			}
			break;
		case R.id.field_password:
			if (TextUtils.isEmpty(text)) {
				errorMessage = AppErrorCode.getErrorMessage(this, 11020002);
			} else {
				if (!GartetorUtils.isValidPassword(text)) {
					errorMessage = AppErrorCode.getErrorMessage(this, 11020004);
				} else {
					GartetorEditText confirmPassword = (GartetorEditText) findViewById(R.id.field_confirm_password);
					// Once the password passes, its length is passed to the confirm field through
					// setTextReadyLength.
					confirmPassword.setTextReadyLength(text.length());
				}
			}
			break;
		case R.id.field_confirm_password:
			if (TextUtils.isEmpty(text)) {
				errorMessage = AppErrorCode.getErrorMessage(this, 11020002);
			} else {
				GartetorEditText psEditText = (GartetorEditText) findViewById(R.id.field_password);
				// Compares the exact text with no trimming, so "abc " does not match "abc".
				if (!text.equals(psEditText.getEditableText())) {
					errorMessage = AppErrorCode.getErrorMessage(this, 11020005);
				}
			}
			break;
		case R.id.field_nickname:
			if (TextUtils.isEmpty(text.trim())) {
				errorMessage = AppErrorCode.getErrorMessage(this, 11020006);
			}
			break;
		}
		return errorMessage;
	}

	@Override
	public void onValidateChanged(GartetorEditText editText, boolean valid) {
		switch (editText.getId()) {
		case R.id.field_password:
			GartetorEditText confirmPassword = (GartetorEditText) findViewById(R.id.field_confirm_password);
			if (!TextUtils.isEmpty(confirmPassword.getEditableText())) {
				confirmPassword.validateText();
			}
			break;
		}
		updateViews();
	}

	/**
	 * The send button needs a valid account and no running countdown; the sign-up button needs all
	 * five fields to be valid.
	 */
	private void updateViews() {
		GartetorEditText account = (GartetorEditText) findViewById(R.id.field_account);
		boolean valid = account.isValid()
				&& countDownTimer == null;
		findViewById(R.id.btn_send_verify_code).setEnabled(valid);
		// The label is reset only when no countdown runs; while one runs, onTick sets the label.
		if (countDownTimer == null) {
			((Button)findViewById(R.id.btn_send_verify_code)).setText(R.string.bind_send_verify_button);
		}

		account = (GartetorEditText) findViewById(R.id.field_account);
		valid = account.isValid();

		GartetorEditText password = (GartetorEditText) findViewById(R.id.field_password);
		valid = valid && password.isValid();

		GartetorEditText confirmPassword = (GartetorEditText) findViewById(R.id.field_confirm_password);
		valid = valid && confirmPassword.isValid();

		GartetorEditText verifyCode = (GartetorEditText) findViewById(R.id.field_verify_code);
		valid = valid && verifyCode.isValid();

		GartetorEditText nick = (GartetorEditText) findViewById(R.id.field_nickname);
		valid = valid && nick.isValid();
		findViewById(R.id.btn_sign_up).setEnabled(valid);
	}

}
