package com.milador.musicplayalong.sign;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.milador.lib.ui.MiladorActivity;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.AppErrorCode;
import com.milador.musicplayalong.common.appmodel.entity3.Reward;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.ActionFlowUtils;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.widget.GartetorEditText;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.umeng.analytics.MobclickAgent;

/**
 * Optional invitation-code step. Both redeeming and skipping finish with RESULT_OK.
 */
public class InputInvitationCodeActivity extends MiladorActivity implements GartetorEditText.TextValidateListener, View.OnClickListener {
	private GartetorEditText code;
	private Button confirmButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ActionBarHelper.getGartetorActionBar(this, this.activityHelper, getString(R.string.input_invitation_title), true, null);
		this.setContentView(R.layout.input_invitation_code_layout_v3);
		
		code = (GartetorEditText)this.findViewById(R.id.field_code);
		confirmButton = (Button)this.findViewById(R.id.confirm_button);
		
		code.setTextValidateListener(this);
		
		confirmButton.setOnClickListener(this);
		this.findViewById(R.id.option_button).setOnClickListener(this);
		
		this.updateViews();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();

        // The first-time login reward is checked on every resume, not only on the first.
        ActionFlowUtils.checkFirstTimeLoginReward(this, null);

        // These Umeng session calls are paired with onPause.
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
		int id = v.getId();
		
		switch(id)
		{
	    case R.id.confirm_button:
	    	// The code field is not trimmed before sending.
	    	this.doInvitationRequest(code.getEditableText());
	        break;
	    case R.id.option_button:
	    	this.ignoreInvitation();
	    	break;
		}
	}

	@Override
	public String onValidate(GartetorEditText field, String text) {
		// Null means the field is valid here.
		String errorMessage = null;
		
		if(field.getId() == R.id.field_code)
		{
			if(TextUtils.isEmpty(text))
			{
				errorMessage = AppErrorCode.getErrorMessage(this, 11020009);
			}
			else if(!GartetorUtils.isInvitationCode(text))
			{
				errorMessage = AppErrorCode.getErrorMessage(this, 11020010);		
			}
		}
		
		return errorMessage;
	}
	
	@Override
	public void onValidateChanged(GartetorEditText field, boolean isValid) {
		this.updateViews();
	}
	
	private void updateViews()
	{
		// The confirm button is enabled only while the code passes validation.
		if(code.isValid())
		{
			confirmButton.setEnabled(true);
		}
		else
		{
			confirmButton.setEnabled(false);
		}
	}
	
	/**
	 * The parameter shadows the code field.
	 */
	private void doInvitationRequest(String code)
	{
		// The progress dialog is closed in onInvitationRequestCompleted, which runs only on
		// success.
		this.handleProgress(GartetorUtils.showProgressDialog(this, R.layout.progressbar, null));
		
        RxUtils.ResponseSubscriber<Reward> subscriber = new RxUtils.ResponseSubscriber<Reward>(this) {
            @Override
            public void onResponseNext(Reward reward) {
                InputInvitationCodeActivity.this.onInvitationRequestCompleted(reward);
            }
        };
        AppModelManager.shared().redeemInvitationalCode(code).subscribe(subscriber);

	}
	
	private void onInvitationRequestCompleted(Reward reward)
	{
		this.closeProgress();
				
		ActionFlowUtils.showRewardDialog(this, 
				                         reward, 
				                         this.getString(R.string.input_invitation_dialog_title), 
				                         null, 
				                         null, 
				                         this.getString(R.string.global_button_confirm), 
				                         new View.OnClickListener() {
											@Override
											@Instrumented
											public void onClick(View v) {
												VdsAgent.onClick(this, v);
												// The activity finishes only after the reward dialog
												// is confirmed.
												InputInvitationCodeActivity.this.setResult(RESULT_OK);
												InputInvitationCodeActivity.this.finish();												
											}
										});
	}
	
	private void ignoreInvitation()
	{
		// Same result as a successful redemption, so the caller cannot tell the two apart.
		this.setResult(RESULT_OK);
		this.finish();
	}
}
