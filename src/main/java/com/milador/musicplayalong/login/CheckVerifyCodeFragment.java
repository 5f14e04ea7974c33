/*
 * Shows a verification code entry screen with a resend button that stays disabled for 60 seconds
 * after the code was sent. onCreate creates mHandler. update(), called from onResume, reads the
 * send time from the user profile and starts mUpdateTask, which relabels the resend button each
 * second until the minute passes. Typing exactly six characters enables the next button. Clicks on
 * next and resend are posted to mHandler and then passed to the listener given to newInstance. The
 * listener is cleared in onDetach, after which clicks do nothing.
 */
package com.milador.musicplayalong.login;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.milador.musicplayalong.MyApplication;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.TitleBarView;
import com.milador.musicplayalong.UserProfile;
import com.milador.musicplayalong.commons.AnalyticManager;
import com.google.android.gms.analytics.Tracker;

public class CheckVerifyCodeFragment extends Fragment {
	private Tracker mTracker;
	
	private OnCheckVerifyCodeListener mListener;
	private TitleBarView mTitleBar;
    private UserProfile mProfile;
    private Handler mHandler;
    private long mVerifyCodeTimeStamp;
    /**
     * Counts down from the profile's verify-code timestamp. With 15,400 ms elapsed it shows 60 -
     * 15 = 45, disables the button and runs again in one second. Once more than 60,000 ms have
     * passed it re-enables the button with the normal label and stops rescheduling.
     */
    private Runnable mUpdateTask = new Runnable() {

        @Override
        public void run() {
            ViewGroup rootView = (ViewGroup)CheckVerifyCodeFragment.this.getView();
            // Skips the work when the fragment currently has no view, such as after the view is
            // destroyed.
            if (rootView != null) {
                Button resendBtn = (Button)(CheckVerifyCodeFragment.this.getView().findViewById(R.id.resend_button));
                long timePass = System.currentTimeMillis() - mVerifyCodeTimeStamp;
                if (timePass > (1000L * 60L)) {
                    resendBtn.setEnabled(true);
                    resendBtn.setText(R.string.resend_button);
                }
                else {
                    resendBtn.setEnabled(false);
                    String strFormat = CheckVerifyCodeFragment.this.getString(R.string.resend_button_count_down);
                    // At exactly 60,000 ms elapsed the strict comparison above still lands here,
                    // so 0 is shown for one more tick.
                    resendBtn.setText(String.format(strFormat, (60L - timePass / 1000L)));
                    CheckVerifyCodeFragment.this.getView().postDelayed(mUpdateTask, 1000L);
                }
            }
        }
        
    };

	public CheckVerifyCodeFragment() { }

    /**
     * The profile and listener are set only here. update() dereferences the profile, so a fragment
     * built with a null profile fails on its first resume.
     */
    public static CheckVerifyCodeFragment newInstance(UserProfile profile, OnCheckVerifyCodeListener listener) {
        CheckVerifyCodeFragment fragment = new CheckVerifyCodeFragment();
        fragment.setListener(listener);
        fragment.setUserProfile(profile);
        return fragment;
    }
    
    private void setListener(OnCheckVerifyCodeListener listener) {
        this.mListener = listener;
    }
    
    private void setUserProfile(UserProfile profile) {
        this.mProfile = profile;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        mTitleBar = (TitleBarView)(getActivity().findViewById(R.id.title_bar));
        if (mTitleBar != null) {
            mTitleBar.show();
            mTitleBar.setTitle(getResources().getString(R.string.check_verify_code_title));
            // Top padding equal to the title bar height keeps the content from sitting under the
            // bar.
            this.getView().setPadding(0, mTitleBar.getHeight(), 0, 0);
        }
        
        this.update();
        
        AnalyticManager analyticManager = AnalyticManager.shared();
        if (analyticManager != null) {
            analyticManager.sendScreenNameWithGA("CheckVerifyCodeFragment");
            analyticManager.onResume(this);
        }
    }
    
    @Override 
    public void onPause() {
    	
		AnalyticManager analyticManager = AnalyticManager.shared();
        if (analyticManager != null) {
            analyticManager.onPause(this);
        }
    	
        super.onPause();
        // Removes any pending run of the countdown that was posted through mHandler when the
        // fragment leaves the foreground.
        mHandler.removeCallbacks(this.mUpdateTask);
    }
    
    /**
     * Needs onCreate to have run first, since mHandler is created there. Removing before posting
     * keeps a repeated call from queuing a second copy of the task on mHandler.
     */
    public void update() {
        mVerifyCodeTimeStamp = this.mProfile.getVerifyCodeTimeStamp(this.getActivity());
        mHandler.removeCallbacks(this.mUpdateTask);
        mHandler.post(this.mUpdateTask);
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      mHandler = new Handler();
      
      // Obtain the shared Tracker instance.
  	  MyApplication application = (MyApplication) getActivity().getApplication();
  	  mTracker = application.getDefaultTracker();
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            				 Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_check_verify_code,
        								 container, false);
        
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
                "fontawesome-webfont.ttf");
        TextView passwordIcon = (TextView)(rootView.findViewById(R.id.password_icon));
        passwordIcon.setTypeface(font);
        
        EditText verifyCodeField = (EditText)(rootView.findViewById(R.id.verify_code));
        verifyCodeField.addTextChangedListener(new TextValidator(verifyCodeField) {
            @Override
            public void validate(TextView textView, String text) {
                // The next button is enabled only for exactly six characters; shorter or longer
                // input disables it.
                if (text.length() == 6) {
                    rootView.findViewById(R.id.next_button).setEnabled(true);
                }
                else {
                    rootView.findViewById(R.id.next_button).setEnabled(false);
                }
            }
        });
        
        rootView.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener(){
        	@Override
			public void onClick(View v) {
        		View vSelf = rootView.findViewById(R.id.next_button);
        		InputMethodManager imm = (InputMethodManager)(getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
    			// Hides the soft keyboard first. The verify call is then posted to mHandler so
    			// that it runs after this click handler returns.
    			imm.hideSoftInputFromWindow(vSelf.getWindowToken(), 0);
    			
    			mHandler.post(new Runnable() {
					@Override
					public void run() {
						nextPage();
					}});
        	}});
        
        Button btnResend = (Button)rootView.findViewById(R.id.resend_button);
        btnResend.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						resend();
					}});
			}});
		
        return rootView;
    }
	
	private void nextPage() {
	    if (mListener != null) {
			// Reads the code from the activity's view hierarchy rather than from the fragment's
			// root view, so it relies on the field being attached to the activity.
			EditText verify = (EditText)(getActivity().findViewById(R.id.verify_code));
			String verifyCode = verify.getText().toString();
			mListener.onVerify(verifyCode);
	    }
	}
	
	private void resend() {
		if (mListener != null) {
			mListener.onResend();
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the listener so that nextPage and resend do nothing once the fragment is detached.
		mListener = null;
	}
	
	/**
	 * Adapts TextWatcher to a single validate callback, which runs after each change with the
	 * watched view's whole current text rather than the Editable passed in. The other two
	 * callbacks are final no-ops.
	 */
	public abstract class TextValidator implements TextWatcher {
        private final TextView textView;

        public TextValidator(TextView textView) {
            this.textView = textView;
        }

        public abstract void validate(TextView textView, String text);

        @Override
        public final void afterTextChanged(Editable s) {
            String text = textView.getText().toString();
            validate(textView, text);
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
            /* Don't care */
        }

        @Override
        public final void onTextChanged(CharSequence s, int start,
                int before, int count) {
            /* Don't care */
        }

    }
	
	public interface OnCheckVerifyCodeListener {
		
		public void onVerify(String verifyCode);
		public void onResend();
		
	}
}
