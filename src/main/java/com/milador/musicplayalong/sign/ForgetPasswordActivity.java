/*
 * Resets a forgotten password through four validated fields: account (mobile number or email), new
 * password, confirmation and verification code. Each field reports to onValidate, and every
 * validity change runs updateViews. updateViews enables the send-code button only while the
 * account is valid and no countdown runs, and enables the confirm button only when all four fields
 * pass. A successful code request starts a 60-second countdown kept in countDownTimer. A
 * successful reset returns the account and password to the caller as RESULT_OK extras and closes
 * the screen.
 */
package com.milador.musicplayalong.sign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.ModelApi;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.api.GartetorApiFailureExceptionV3;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.AppErrorCode;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appwidget.GartetorActivity;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.widget.GartetorEditText;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class ForgetPasswordActivity extends GartetorActivity implements GartetorEditText.TextValidateListener, View.OnClickListener {
	/**
	 * Non-null exactly while the resend countdown runs; onFinish sets it back to null, and
	 * updateViews treats null as "no countdown".
	 */
	private CountDownTimer countDownTimer;
	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ActionBarHelper.getGartetorActionBar(this, activityHelper, getString(R.string.forgot_password_title), true, null);
		this.setContentView(R.layout.bind_account_layout);
		((TextView)this.findViewById(R.id.headline_text)).setText(R.string.forgot_password_title);

		((GartetorEditText)this.findViewById(R.id.field_account)).setTextValidateListener(this);
		((GartetorEditText)this.findViewById(R.id.field_password)).setTextValidateListener(this);
        ((GartetorEditText)this.findViewById(R.id.field_confirm_password)).setTextValidateListener(this);
        ((GartetorEditText)this.findViewById(R.id.field_verify_code)).setTextValidateListener(this);        

		this.findViewById(R.id.btn_send_verify_code).setOnClickListener(this);
		this.findViewById(R.id.btn_confirm).setOnClickListener(this);
		// Applies the initial state: with the fields empty and no timer, both buttons start
		// disabled and the send button shows its plain label.
		this.updateViews();
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch(v.getId())
		{
			case R.id.btn_send_verify_code:					
				this.sendVerifyCode();
				break;
			case R.id.btn_confirm:					
				this.resetPassword();					
				break;
		}
	}
	
	/**
	 * Requests a code for the trimmed account, passing the login type derived from it; all UI
	 * changes happen only in the success callback.
	 */
	private void sendVerifyCode() {
		String account = ((GartetorEditText)this.findViewById(R.id.field_account)).getEditableText().trim();		
		
        RxUtils.ResponseSubscriber<String> subscriber = new RxUtils.ResponseSubscriber<String>(this, true) {
            @Override
            public void onResponseNext(String s) {
                ForgetPasswordActivity.this.findViewById(R.id.field_verify_code).findViewById(R.id.edit_text).requestFocus();
                // Cancels any earlier timer first so two timers never write the button label at
                // once, and so the older timer's onFinish cannot clear the new one.
                if (ForgetPasswordActivity.this.countDownTimer != null) {
                    ForgetPasswordActivity.this.countDownTimer.cancel();
                }

                // Counts down 60,000 ms, ticking every 1,000 ms, so the label counts down from
                // about 60 to 1 before onFinish fires.
                ForgetPasswordActivity.this.countDownTimer = new CountDownTimer(60 * 1000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Shows whole seconds left by truncating, e.g. 42,300 ms remaining gives
                        // the label plus "(42)".
                        String buttonText = ForgetPasswordActivity.this.getString(R.string.bind_send_verify_button) + "(" + (int) (millisUntilFinished / 1000) + ")";
                        ((Button) ForgetPasswordActivity.this.findViewById(R.id.btn_send_verify_code)).setText(buttonText);
                    }

                    @Override
                    public void onFinish() {
                        // Cleared before updateViews so it sees no timer, restores the plain label
                        // and re-enables sending if the account is still valid.
                        ForgetPasswordActivity.this.countDownTimer = null;

                        ForgetPasswordActivity.this.updateViews();
                    }
                };
                ForgetPasswordActivity.this.countDownTimer.start();

                // Runs right after start so the non-null timer disables the send button at once.
                ForgetPasswordActivity.this.updateViews();
            }
        };
        this.subscribe(AppModelManager.shared().sendVerifyCodeByForgotPassword(account, this.getLoginTypeByAccount(account)), subscriber);

	}
	
	/**
	 * Sends the trimmed account, code and new password; the confirmation is not sent, since the
	 * confirm button is enabled only after it matched the password.
	 */
	private void resetPassword() {
		String account = ((GartetorEditText)this.findViewById(R.id.field_account)).getEditableText().trim();
		String verify_code  = ((GartetorEditText)this.findViewById(R.id.field_verify_code)).getEditableText().trim();
		String password = ((GartetorEditText)this.findViewById(R.id.field_password)).getEditableText().trim();
		
        RxUtils.ResponseSubscriber<GartetorUser> subscriber = new RxUtils.ResponseSubscriber<GartetorUser>(this, true) {
            @Override
            public void onResponseNext(GartetorUser gartetorUser) {
                // Re-reads the fields when the response arrives instead of reusing the outer
                // locals, so the extras hold the field contents at that moment.
                String account = ((GartetorEditText) ForgetPasswordActivity.this.findViewById(R.id.field_account)).getEditableText().trim();
                String password = ((GartetorEditText) ForgetPasswordActivity.this.findViewById(R.id.field_password)).getEditableText().trim();

                Intent intent = new Intent();
                intent.putExtra("account", account);
                intent.putExtra("password", password);
                ForgetPasswordActivity.this.setResult(Activity.RESULT_OK, intent);
                ForgetPasswordActivity.this.finish();
            }
        };
        this.subscribe(AppModelManager.shared().resetPassword(account, this.getLoginTypeByAccount(account), verify_code, password), subscriber);
	}
	
    /**
     * Maps an account to "0" for a mobile number, "1" for an email, else null; the mobile check
     * runs first, so a value matching both gets "0".
     */
    private String getLoginTypeByAccount(String account) {
    	String result = null;
    	
    	if(GartetorUtils.isChinaMobileNumber(account))
    	{
    		result = "0";
    	}
    	else if(GartetorUtils.isEmail(account))
    	{
    		result = "1";
    	}
    	
    	return result;
    }
	
	/**
	 * Returns an empty string when the text is acceptable, otherwise a message looked up by error
	 * code; fields not listed here always pass.
	 */
	@Override
	public String onValidate(GartetorEditText field, String text) {
		String errorMessage = "";		
		
		switch(field.getId())
		{
			case R.id.field_account:
				// The account is judged after trimming, so "  " counts as empty and gets code
				// 11020001.
				if(TextUtils.isEmpty(text.trim()))
				{
					errorMessage = AppErrorCode.getErrorMessage(this, 11020001);
				}
				else if(!GartetorUtils.isChinaMobileNumber(text.trim()) &&
						!GartetorUtils.isEmail(text.trim()))
				{
					errorMessage = AppErrorCode.getErrorMessage(this, 11020003);					
				}
				break;
				 
			case R.id.field_password:
				// Password fields are checked on the raw text, so leading or trailing spaces count
				// toward validity and matching.
				if(TextUtils.isEmpty(text))
				{
					errorMessage = AppErrorCode.getErrorMessage(this, 11020002);
				}
				else if(!GartetorUtils.isValidPassword(text))
				{
					errorMessage = AppErrorCode.getErrorMessage(this, 11020004);					
				}
				else
				{
					GartetorEditText confirm_password_field = (GartetorEditText)this.findViewById(R.id.field_confirm_password);
					
					// Passes the valid password's length on to the confirmation field.
					confirm_password_field.setTextReadyLength(text.length());
				}
				break;
				
			case R.id.field_confirm_password:
				if(TextUtils.isEmpty(text))
				{
					errorMessage = AppErrorCode.getErrorMessage(this, 11020002);
				}
				else if(!text.equals(((GartetorEditText)this.findViewById(R.id.field_password)).getEditableText()))
				{
					errorMessage = AppErrorCode.getErrorMessage(this, 11020005);					
				}

				break;
				
            case R.id.field_verify_code:
                if (TextUtils.isEmpty(text.trim())) {
                    errorMessage = AppErrorCode.getErrorMessage(this, 11020007);
                }
                else if (text.length() != 6) {
                    errorMessage = AppErrorCode.getErrorMessage(this, 11020008);
                }
                break;
		}
		
		return errorMessage;
	}

	@Override
	public void onValidateChanged(GartetorEditText field, boolean isValid) {
        // When the password's validity changes, a filled-in confirmation is checked again so its
        // match status follows the edit; an empty one is left alone so no error appears before it
        // is typed.
        if(field.getId() == R.id.field_password)
        {
            GartetorEditText confirm_password_field = (GartetorEditText)this.findViewById(R.id.field_confirm_password);
            
            if(!TextUtils.isEmpty(confirm_password_field.getEditableText()))
            {
                confirm_password_field.validateText();
            }
        }	    
		
		this.updateViews();
	}

	private void updateViews()
	{
	    // Only restores the plain label when no countdown runs, since onTick owns the label during
	    // a countdown.
	    boolean isTimerRunning = (this.countDownTimer != null);
	    if(!isTimerRunning)
	    {
            ((Button)this.findViewById(R.id.btn_send_verify_code)).setText(R.string.bind_send_verify_button);
	    }

	    
		GartetorEditText account_field = (GartetorEditText)this.findViewById(R.id.field_account);		
		boolean isValid = account_field.isValid();				
        // Sending needs a valid account and no running countdown, which limits requests to one per
        // 60 seconds from this screen.
        this.findViewById(R.id.btn_send_verify_code).setEnabled(isValid && !isTimerRunning);
        
        
		// Confirming needs every field valid, including a verification code, though the code
		// request is not required first.
		isValid = account_field.isValid() && 
		          ((GartetorEditText)this.findViewById(R.id.field_password)).isValid();		
		isValid = isValid && ((GartetorEditText)this.findViewById(R.id.field_confirm_password)).isValid();
		isValid = isValid && ((GartetorEditText)this.findViewById(R.id.field_verify_code)).isValid();

		
        this.findViewById(R.id.btn_confirm).setEnabled(isValid);        
	}

	/**
	 * Handles a code request through ModelApi listeners. Success closes the progress display and
	 * starts the same focus and countdown sequence as the subscriber in sendVerifyCode.
	 */
	private class SendVerifyCodeHandler implements ModelApi.PostResultListener<String>, ModelApi.PostExceptionListener {

        @Override
        public boolean postResult(ModelApi api, String result, String message) {
            // Closed first so the progress display does not stay up over the countdown.
            api.closeProgress();

            ForgetPasswordActivity.this.findViewById(R.id.field_verify_code).findViewById(R.id.edit_text).requestFocus();
            if(ForgetPasswordActivity.this.countDownTimer != null)
            {
                ForgetPasswordActivity.this.countDownTimer.cancel();
            }

            ForgetPasswordActivity.this.countDownTimer = new CountDownTimer(60*1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    String buttonText = ForgetPasswordActivity.this.getString(R.string.bind_send_verify_button) + "(" + (int)(millisUntilFinished/1000) + ")";
                    ((Button)ForgetPasswordActivity.this.findViewById(R.id.btn_send_verify_code)).setText(buttonText);
                }

                @Override
                public void onFinish() {
                    ForgetPasswordActivity.this.countDownTimer = null;

                    ForgetPasswordActivity.this.updateViews();
                }
            };
            ForgetPasswordActivity.this.countDownTimer.start();

            ForgetPasswordActivity.this.updateViews();

            return false;
        }

        @Override
        public boolean postException(ModelApi api, MusicPlayAlongTask task, MusicPlayAlongManager manager, Throwable ex) {
            // Progress is closed for every exception, but only an API failure of the type below
            // gets a dialog; any other exception is passed over without a message.
            api.closeProgress();

            if(ex instanceof GartetorApiFailureExceptionV3) {
                GartetorApiFailureExceptionV3 error = (GartetorApiFailureExceptionV3) ex;

                // Shows the error's formatted message with a single confirm button.
                AlertDialogUtils.showDialog(ForgetPasswordActivity.this,
                        R.drawable.ic_popup_question_mark,
                        R.drawable.bg_dialog_solid,
                        null,
                        error.getFormatedMessage(),
                        null, null, null,
                        ForgetPasswordActivity.this.getString(R.string.global_button_confirm),
                        null, true);
            }

            return false;
        }
    }
}
