/*
 * Collects a new password twice and enables the next button only when both entries pass
 * Utils.isValidPassword and are equal. Every text change re-runs updateNextButton, while a focus
 * change restyles only the field whose focus changed. Two checkboxes switch their fields between
 * masked and plain text. Pressing next hides the keyboard and posts a call that hands the password
 * to the OnActionListener given to newInstance; onDetach clears that listener. The title bar is
 * looked up in onActivityCreated and shown in onResume, and analytics resume and pause events
 * bracket the visible lifetime.
 */
package com.milador.musicplayalong;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.milador.musicplayalong.commons.AnalyticManager;
import com.google.android.gms.analytics.Tracker;

public class ResetPwdFragment extends Fragment {

	/**
	 * Action code passed to OnActionListener.onAction when the user confirms; the data argument is
	 * then the text of the first password field.
	 */
	public static final int ACTION_RESET_PASSWORD = 0;
	
	private CheckBox mShowPasswordCheck;
	private CheckBox mShowConfirmPasswordCheck;
	
	private TitleBarView mTitleBar;
	
	/**
	 * Receives the confirmed password. It is set only through newInstance and cleared in onDetach,
	 * and nextPage does nothing while it is null.
	 */
	private OnActionListener mListener;
	
	private EditText mPassword;
	private EditText mConfirmPassword;
	
	private View mPasswordArea;
	private View mPasswordErrorText;
	private View mConfirmPasswordArea;
	private View mConfirmPasswordErrorText;
	
	/**
	 * Created in onCreate; onNextPressed uses it to run nextPage on a later turn of the main loop.
	 */
	private Handler mHandler;
	private Tracker mTracker;
	
	/**
	 * The listener is kept in a field rather than in the arguments Bundle. An instance the
	 * framework recreates through the no-argument constructor therefore has no listener, and its
	 * next button leads nowhere.
	 */
	public static ResetPwdFragment newInstance(OnActionListener listener) {
		ResetPwdFragment resetPwdFragment = new ResetPwdFragment();
		resetPwdFragment.setListener(listener);
		return resetPwdFragment;
	}
	
	private void setListener(OnActionListener listener) {
		this.mListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		
		// Obtain the shared Tracker instance.
	    MyApplication application = (MyApplication) getActivity().getApplication();
	    this.mTracker = application.getDefaultTracker();	    
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_reset_pwd, container, false);

		// One Font Awesome typeface is loaded per view creation and shared by both field icons and
		// both toggle checkboxes, whose texts are glyph strings.
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
		
		TextView passwordIcon = (TextView) rootView.findViewById(R.id.password_icon);
		passwordIcon.setTypeface(font);
		
		TextView confirmPasswordIcon = (TextView) rootView.findViewById(R.id.confirm_password_icon);
		confirmPasswordIcon.setTypeface(font);
		
		mPasswordArea = rootView.findViewById(R.id.password_area);
		mPasswordErrorText = rootView.findViewById(R.id.password_error_text);
  		
		mPassword = (EditText) rootView.findViewById(R.id.password);
		// Any edit to either field re-evaluates the button, so its enabled state always follows
		// the latest pair of texts.
		mPassword.addTextChangedListener(new TextWatcher() {

			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				updateNextButton();
			}
		});
		mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String text =  mPassword.getText().toString();
				
				// The error appears only after the field has lost focus while holding an invalid
				// password. Regaining focus clears it, so the user is not flagged while typing.
				if (mPassword.hasFocus() == false && Utils.isValidPassword(text) == false) {
					mPasswordArea.setBackgroundResource(R.drawable.input_text_bg_error);
					mPasswordErrorText.setVisibility(View.VISIBLE);
				} else {
					mPasswordArea.setBackgroundResource(R.drawable.input_text_bg);
					mPasswordErrorText.setVisibility(View.GONE);
				}
			}
		});
		
		mShowPasswordCheck = (CheckBox) rootView.findViewById(R.id.show_password_check);
		mShowPasswordCheck.setTypeface(font);
	    mShowPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked means revealed: a null transformation method shows plain text.
				// Select-all-on-focus is on only while the field is masked, so refocusing a hidden
				// password selects it for retyping.
				if (isChecked) {
					mShowPasswordCheck.setText(R.string.font_icon_eye);
	    			mPassword.setTransformationMethod(null);
	    			mPassword.setSelectAllOnFocus(false);
	 			} else {
	 				mShowPasswordCheck.setText(R.string.font_icon_eye_slash);
	    			mPassword.setTransformationMethod(new PasswordTransformationMethod());
	    			mPassword.setSelectAllOnFocus(true);
	 			}
		    }
		});
	    
		mConfirmPasswordArea = rootView.findViewById(R.id.confirm_password_area);
		mConfirmPasswordErrorText = rootView.findViewById(R.id.confirm_password_error_text);
		
		mConfirmPassword = (EditText) rootView.findViewById(R.id.confirm_password);
		mConfirmPassword.addTextChangedListener(new TextWatcher() {
			
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				updateNextButton();
			}
		});
		mConfirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Compares with the current first field, so two empty fields count as a match and
				// show no error. Editing the first field later does not restyle this one until its
				// own focus changes again.
				String text = mPassword.getText().toString();
				String confirmText =  mConfirmPassword.getText().toString();
				
				if (mConfirmPassword.hasFocus() == false && confirmText.equals(text) == false) {
					mConfirmPasswordArea.setBackgroundResource(R.drawable.input_text_bg_error);
					mConfirmPasswordErrorText.setVisibility(View.VISIBLE);
				} else {
					mConfirmPasswordArea.setBackgroundResource(R.drawable.input_text_bg);
					mConfirmPasswordErrorText.setVisibility(View.GONE);
				}
			}
		});
		
		mShowConfirmPasswordCheck = (CheckBox) rootView.findViewById(R.id.show_confirm_password_check);
		mShowConfirmPasswordCheck.setTypeface(font);
	    mShowConfirmPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mShowConfirmPasswordCheck.setText(R.string.font_icon_eye);
					mConfirmPassword.setTransformationMethod(null);
					mConfirmPassword.setSelectAllOnFocus(false);
	 			} else {
	 				mShowConfirmPasswordCheck.setText(R.string.font_icon_eye_slash);
	 				mConfirmPassword.setTransformationMethod(new PasswordTransformationMethod());
	 				mConfirmPassword.setSelectAllOnFocus(true);
	 			}
		    }
		});
	    
		View nextButton = rootView.findViewById(R.id.next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hide soft input keyboard
				View focusView = rootView.findViewById(R.id.next_button);
				// The next button's window token names the window whose soft keyboard is
				// dismissed; flag 0 hides it however it was shown.
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
				
				onNextPressed();
			}
		});
		
		return rootView;
	}
    
	/**
	 * getView() is null before onCreateView returns and after the view is destroyed, and the check
	 * skips calls made then. Example: "abc123" and "abc124", both valid, give isSame false and a
	 * disabled button.
	 */
	private void updateNextButton() {
		if (getView() != null) {
			View nextButton = getView().findViewById(R.id.next_button);
			
			String passowrd = mPassword.getText().toString();
			String confirmPassword = mConfirmPassword.getText().toString();
			
			boolean isPasswordOK = Utils.isValidPassword(passowrd) && Utils.isValidPassword(confirmPassword);
			boolean isSame = confirmPassword.equals(passowrd);
			boolean isEnabled = isPasswordOK && isSame;
			nextButton.setEnabled(isEnabled);
		}
	}

    private void onNextPressed() {
    	// Posting defers nextPage until the click handler, including the keyboard hiding, has
    	// returned.
    	mHandler.post(new Runnable() {

			@Override
			public void run() {
				ResetPwdFragment.this.nextPage();
			}
		});
    }
    
    private void nextPage() {
    	if (mListener != null) {
			// Only the first field's raw text is sent; the confirm field serves only to gate the
			// button.
			mListener.onAction(ResetPwdFragment.ACTION_RESET_PASSWORD, mPassword.getText().toString());
		}
    }

    @Override
    public void onResume() {
		super.onResume();
		// mTitleBar stays null until onActivityCreated finds it. Padding the root by the bar's
		// height places this fragment's content below the bar.
		if (mTitleBar != null) {
			mTitleBar.show();
			mTitleBar.setTitle(getString(R.string.reset_password_title));
			getView().setPadding(0, mTitleBar.getHeight(), 0, 0);
		}
		
		AnalyticManager analyticManager = AnalyticManager.shared();
		if (analyticManager != null) {
			analyticManager.sendScreenNameWithGA("ResetPwdFragment");
			analyticManager.onResume(this);
		}
	}
	
	@Override
	public void onPause() {
		// Analytics pause is reported before super.onPause, the reverse of onResume, which reports
		// after super.onResume.
		AnalyticManager analyticManager = AnalyticManager.shared();
		if (analyticManager != null) {
			analyticManager.onPause(this);
		}
		
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mTitleBar = (TitleBarView) getActivity().findViewById(R.id.title_bar);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();

		mListener = null;
	}

	/**
	 * Implemented by the host. This fragment sends only ACTION_RESET_PASSWORD, with the password
	 * as data.
	 */
	public interface OnActionListener {
		public void onAction(int action, String data);
	}

}
