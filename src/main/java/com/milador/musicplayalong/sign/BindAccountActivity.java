/*
 * Binds a mobile number or email to the current user through a verification code, a password and a
 * confirmation of that password. The LOGIN_TYPE extra selects mobile-only, email-only or
 * either-form mode, and that mode drives the title, the hint and the account validation. Each
 * field edit goes through onValidate, then onValidateChanged, which calls updateViews to enable or
 * disable both buttons. Sending a code starts a 60-second countdown stored in countDownTimer.
 * Confirm runs checkBinding and then, only on success, bindAccount, which finishes with RESULT_OK.
 */
package com.milador.musicplayalong.sign;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milador.lib.ui.GartetorActionBar;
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

public class BindAccountActivity extends GartetorActivity
		implements View.OnClickListener,GartetorEditText.TextValidateListener, GartetorActionBar.OnActionBarItemClickListener {

	/**
	 * Set once in onCreate from LOGIN_TYPE, where "0" means mobile and "1" means email; both stay
	 * false for any other value or a missing extra, which selects the generic mode.
	 */
	private boolean isMobile;
	private boolean isEmail;

	/**
	 * Non-null only while a resend countdown runs; updateViews uses its null-ness to decide
	 * whether the send button may be enabled and whether to reset its label.
	 */
	CountDownTimer countDownTimer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With the ignore button the action bar uses the ignore layout and this activity as its
		// item listener; otherwise it gets the default bar with a home item.
		boolean isShowIgnore= getIntent().getBooleanExtra("with_ignore_button",false);
		isMobile=TextUtils.equals("0", getIntent().getStringExtra("LOGIN_TYPE"));
		isEmail = TextUtils.equals("1", getIntent().getStringExtra("LOGIN_TYPE"));
		String title = getString(R.string.bind_title);
		if (isMobile){
			title =getString(R.string.bind_title_mobile);
		}else if (isEmail){
			title =getString(R.string.bind_title_email);
		}
		if (isShowIgnore){
			ActionBarHelper.getGartetorActionBar(this, activityHelper, title,
					false, R.layout.gartetor_actionbar_ignore_view,this);
		}else {
			ActionBarHelper.getGartetorActionBar(this, activityHelper, title,
					true, null);
		}
		// The layout must be set before the findViewById calls below and before updateViews.
		setContentView(R.layout.bind_account_layout);
		((GartetorEditText) findViewById(R.id.field_account)).setTextValidateListener(this);
		((GartetorEditText) findViewById(R.id.field_password)).setTextValidateListener(this);
		((GartetorEditText) findViewById(R.id.field_confirm_password)).setTextValidateListener(this);
		((GartetorEditText) findViewById(R.id.field_verify_code)).setTextValidateListener(this);
		findViewById(R.id.btn_send_verify_code).setOnClickListener(this);
		findViewById(R.id.btn_confirm).setOnClickListener(this);

		// Sets the headline, the hint and the initial button states before any input arrives.
		updateViews();
	}

	@Override
	public void onHomeItemClicked(View v) {
		finish();
	}

	@Override
	public void onCenterItemClicked(View v) {

	}

	@Override
	public void onButton1Clicked(View v) {
		// Returns the same result code as a successful bind, without binding anything.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onButton2Clicked(View v) {

	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
			case R.id.btn_send_verify_code:
				sendVerifyCode();
				break;
			case R.id.btn_confirm:
				checkBinding();
				break;
		}
	}

	@Override
	public String onValidate(GartetorEditText target, String value) {

		// The empty string means no rule failed; otherwise the first failing rule's message is
		// returned.
		String errMsg = "";
		switch (target.getId()) {
			case R.id.field_account:
				if (TextUtils.isEmpty(value.trim())) {
					errMsg = AppErrorCode.getErrorMessage(this, 11020001);
					break;
				}
				// Reads LOGIN_TYPE again with the same mapping as onCreate rather than using the
				// fields.
				boolean isMobile = TextUtils.equals("0",
						BindAccountActivity.this.getIntent().getStringExtra("LOGIN_TYPE"));
				boolean isEmail = TextUtils.equals("1",
						BindAccountActivity.this.getIntent().getStringExtra("LOGIN_TYPE"));
				if (isMobile) {
					if (!GartetorUtils.isChinaMobileNumber(value.trim())) {
						errMsg = AppErrorCode.getErrorMessage(BindAccountActivity.this,
								11020003);
					}
				} else if (isEmail) {
					if (!GartetorUtils.isEmail(value.trim())) {
						errMsg = AppErrorCode.getErrorMessage(BindAccountActivity.this,
								11020003);
					}
				} else {
					// In generic mode either a mobile number or an email is accepted.
					if (!GartetorUtils.isChinaMobileNumber(value.trim()) && !GartetorUtils.isEmail(value.trim())) {
						errMsg = AppErrorCode.getErrorMessage(BindAccountActivity.this,
								11020003);
					}
				}
				break;
			case R.id.field_password:
				if (TextUtils.isEmpty(value)) {
					errMsg = AppErrorCode.getErrorMessage(this, 11020002);
				} else if(!GartetorUtils.isValidPassword(value)){
					errMsg = AppErrorCode.getErrorMessage(this, 11020004);
				} else {
					GartetorEditText confirmPwd = (GartetorEditText) findViewById(R.id.field_confirm_password);
					confirmPwd.setTextReadyLength(value.length());
				}
				break;
			case R.id.field_confirm_password:
				if (TextUtils.isEmpty(value)) {
					errMsg = AppErrorCode.getErrorMessage(this, 11020002);
				} else  if(!value.equals(((GartetorEditText) findViewById(R.id.field_password)).getEditableText())){
					errMsg = AppErrorCode.getErrorMessage(this, 11020005);
				}
				break;
			case R.id.field_verify_code:
				if (TextUtils.isEmpty(value.trim())) {
					errMsg = AppErrorCode.getErrorMessage(this, 11020007);
				} else if (value.length() != 6) {
					errMsg = AppErrorCode.getErrorMessage(this, 11020008);
				}
				break;
		}
		return errMsg;
	}

	@Override
	public void onValidateChanged(GartetorEditText target, boolean valid) {

		// re-validate the confirm password when the password changes.
		if (target.getId() == R.id.field_password) {
			// The confirm field is re-checked only if it already has text, so typing a password
			// alone does not flag an empty confirmation.
			GartetorEditText confirmPwd = (GartetorEditText) findViewById(R.id.field_confirm_password);
			if (!TextUtils.isEmpty(confirmPwd.getEditableText())) {
				confirmPwd.validateText();
			}
		}
		updateViews();
	}

	private void updateViews() {

		if (isMobile){
			((TextView) findViewById(R.id.headline_text)).setText(R.string.bind_title_mobile);
			((GartetorEditText) findViewById(R.id.field_account)).setHint( getString(R.string.bind_account_mobile));
		}else if (isEmail){
			((TextView) findViewById(R.id.headline_text)).setText(R.string.bind_title_email);
			((GartetorEditText) findViewById(R.id.field_account)).setHint( getString(R.string.bind_account_email));
		}else {
			((TextView) findViewById(R.id.headline_text)).setText(R.string.bind_title);
			((GartetorEditText) findViewById(R.id.field_account)).setHint( getString(R.string.normal_login_email_hint));
		}

		boolean accountValid = ((GartetorEditText) findViewById(R.id.field_account)).isValid();

		// For example, with a valid account and a running countdown, the button stays disabled and
		// keeps the countdown label set by onTick.
		boolean hasCountDown = countDownTimer != null;
		findViewById(R.id.btn_send_verify_code).setEnabled(accountValid && !hasCountDown);
		// The label is reset only when no countdown runs, so it does not overwrite the seconds
		// shown by onTick.
		if(!hasCountDown){
			((Button) findViewById(R.id.btn_send_verify_code)).setText(R.string.bind_send_verify_button);
		}

		// Confirm is enabled only when all four fields report valid.
		boolean fieldValid =
				((GartetorEditText) findViewById(R.id.field_account)).isValid() &&
				((GartetorEditText) findViewById(R.id.field_password)).isValid() &&
				((GartetorEditText) findViewById(R.id.field_confirm_password)).isValid() &&
				((GartetorEditText) findViewById(R.id.field_verify_code)).isValid();

		findViewById(R.id.btn_confirm).setEnabled(fieldValid);
	}

	private void sendVerifyCode() {
		String account = ((GartetorEditText) findViewById(R.id.field_account)).getEditableText().trim();

		// The binding type sent comes from the account text itself, not from LOGIN_TYPE.
		subscribe(AppModelManager.shared().sendVerifyCodeByBinding(account, getBindingTypeByAccount(account)),
				new RxUtils.ResponseSubscriber<String>(BindAccountActivity.this, true) {

					@Override
					public void onResponseNext(String s) {
						// Focus goes to the inner edit_text view of the code field, ready for the
						// code just sent.
						findViewById(R.id.field_verify_code).findViewById(R.id.edit_text).requestFocus();

						// Cancels any earlier timer before replacing it, so two timers never
						// update the label at once.
						if (countDownTimer != null) {
							countDownTimer.cancel();
						}
						countDownTimer = new CountDownTimer(60 * 1000, 1000) {
							@Override
							public void onTick(long millisUntilFinished) {
								// With 59500 ms left, the label gets "(59)" appended, since
								// integer division drops the remainder.
								String time = getString(R.string.bind_send_verify_button) + "(" + millisUntilFinished / 1000 + ")";
								((Button) findViewById(R.id.btn_send_verify_code)).setText(time);
							}

							@Override
							public void onFinish() {
								// The field is cleared before updateViews, so the send button can
								// be re-enabled and its label restored.
								countDownTimer = null;
								updateViews();
							}
						}.start();

						// countDownTimer is now non-null, so this call disables the send button
						// straight away.
						updateViews();
					}
				});
	}

	private void checkBinding() {
		String account = ((GartetorEditText) findViewById(R.id.field_account)).getEditableText().trim();
		String verifyCode = ((GartetorEditText) findViewById(R.id.field_verify_code)).getEditableText().trim();
		String password = ((GartetorEditText) findViewById(R.id.field_password)).getEditableText().trim();
		subscribe(
				AppModelManager.shared().checkBinding(account, getBindingTypeByAccount(account), verifyCode, password, null),
				new RxUtils.ResponseSubscriber<String>(BindAccountActivity.this, true) {

					@Override
					public void onResponseNext(String s) {
						// Binding is attempted only after the server check succeeds.
						bindAccount();
					}
				});
	}

	private void bindAccount() {
		String account = ((GartetorEditText) findViewById(R.id.field_account)).getEditableText().trim();
		String verifyCode = ((GartetorEditText) findViewById(R.id.field_verify_code)).getEditableText().trim();
		String password = ((GartetorEditText) findViewById(R.id.field_password)).getEditableText().trim();

		subscribe(
				AppModelManager.shared().bindAccount(account, getBindingTypeByAccount(account), verifyCode, password, null),
				new RxUtils.ResponseSubscriber<GartetorUser>(BindAccountActivity.this, true) {

					@Override
					public void onResponseNext(GartetorUser user) {
						setResult(RESULT_OK);
						finish();
					}
				});
	}

	/**
	 * Returns "0" for a mobile number, "1" for an email and null otherwise; the mobile test runs
	 * first.
	 */
	private String getBindingTypeByAccount(String account) {
		String type = null;
		if (GartetorUtils.isChinaMobileNumber(account)) {
			type = "0";
		} else if (GartetorUtils.isEmail(account)) {
			type = "1";
		}
		return type;
	}
}
