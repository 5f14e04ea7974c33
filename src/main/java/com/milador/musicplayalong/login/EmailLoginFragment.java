/*
 * Collects a nickname, email, password and repeated password, and hands the first three to an
 * OnEmailLoginListener when Next is pressed. onCreateView wires every input. Text watchers toggle
 * each field's clear or show-password control and re-run updateNextButton. Focus listeners mark a
 * field with the error background and message once it loses focus holding an invalid value.
 * updateNextButton enables Next only when all four fields pass together. The Next click hides the
 * keyboard and then posts nextPage to the Handler made in onCreate; nextPage reads the fields and
 * calls the listener, which newInstance sets and onDetach clears.
 */
package com.milador.musicplayalong.login;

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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.milador.musicplayalong.MyApplication;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.TitleBarView;
import com.milador.musicplayalong.Utils;
import com.milador.musicplayalong.commons.AnalyticManager;
import com.google.android.gms.analytics.Tracker;

public class EmailLoginFragment extends Fragment {
	private static final String TAG = "EmailLoginFragment";
	/**
	 * Receiver of the entered values; set only through newInstance and nulled in onDetach, so
	 * nextPage checks it before use.
	 */
	private OnEmailLoginListener mListener;
	private TitleBarView mTitleBar;
	/**
	 * Created in onCreate and used to defer updateNextButton and nextPage to a later pass of the
	 * main thread's message loop.
	 */
	private Handler mHandler;
	private EditText mNickname;
	private EditText mEmail;
	private EditText mPassword;
	private EditText mConfirmPassword;
	private Button mClearNickname;
	private Button mClearEmail;
	private CheckBox mShowPasswordCheck;
	private CheckBox mShowConfirmPasswordCheck;
	private Tracker mTracker;
	
	/**
	 * Builds the fragment and stores the listener directly on it; this is the only place mListener
	 * is set.
	 */
	public static EmailLoginFragment newInstance(OnEmailLoginListener listener) {
		EmailLoginFragment fragment = new EmailLoginFragment();
		fragment.setListener(listener);
		return fragment;
	}	

	
	/**
	 * Containers whose background switches between the normal and error drawables in the focus
	 * listeners.
	 */
	private View mNicknameArea;
	private View mEmailArea;
	private View mPasswordArea;
	private View mConfirmPasswordArea;
	
	/**
	 * Error messages shown (VISIBLE) or removed from layout (GONE) together with the matching
	 * area's error background.
	 */
	private View mNicknameErrorText;
	private View mEmailErrorText;
	private View mPasswordErrorText;
	private View mConfirmPasswordErrorText;
	
	private void setListener(OnEmailLoginListener listener) {
		mListener = listener;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The title bar belongs to the activity, so it is looked up there; when present it is
		// shown and titled, and the root view gets top padding equal to its height so the form
		// starts below it.
		mTitleBar = (TitleBarView) getActivity().findViewById(R.id.title_bar);
		if (mTitleBar != null) {
			mTitleBar.show();
			mTitleBar.setTitle(getResources().getString(R.string.email_login_title));
			getView().setPadding(0, mTitleBar.getHeight(), 0, 0);
		}
		// AnalyticManager.shared() may return null, in which case the screen name report and
		// resume tracking are skipped; TAG is what gets reported as the screen name.
		AnalyticManager analyticManager = AnalyticManager.shared();
		if (analyticManager != null) {
			analyticManager.sendScreenNameWithGA(TAG);
			analyticManager.onResume(this);
		}
	}

	@Override
	public void onPause() {
		// Analytics pause is reported before super.onPause, mirroring onResume, which reports
		// after super.onResume.
		AnalyticManager analyticManager = AnalyticManager.shared();
		if (analyticManager != null) {
			analyticManager.onPause(this);
		}
		super.onPause();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Handler must exist before onCreateView runs, because onCreateView posts to it.
		mHandler = new Handler();
		MyApplication application = (MyApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_email_login, container, false);
		// The icon font is loaded from assets once and applied to the icon labels, clear buttons
		// and show-password checks, whose text is font glyphs.
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
		TextView icon = (TextView) rootView.findViewById(R.id.nickname_icon);
		icon.setTypeface(font);
		icon = (TextView) rootView.findViewById(R.id.email_icon);
		icon.setTypeface(font);
		
		mClearNickname = (Button) rootView.findViewById(R.id.clear_nickname);
		mClearNickname.setTypeface(font);
		mClearNickname.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNickname.setText("");
			}
		});
		mNickname = (EditText) rootView.findViewById(R.id.nickname);
		mNickname.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// The clear button shows only while the field both has text and has focus;
				// INVISIBLE rather than GONE keeps its space, so the layout does not shift as it
				// appears.
				if (mNickname.getText().length() > 0 && mNickname.hasFocus()) {
					mClearNickname.setVisibility(View.VISIBLE);
				} else {
					mClearNickname.setVisibility(View.INVISIBLE);
				}
				// Every edit of any of the four fields re-evaluates Next, so the button follows
				// the text live rather than waiting for focus changes.
				updateNextButton();
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		mNickname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Repeats the clear-button rule here because focus, not text, may be what changed.
				if (mNickname.getText().length() > 0 && mNickname.hasFocus()) {
					mClearNickname.setVisibility(View.VISIBLE);
				} else {
					mClearNickname.setVisibility(View.INVISIBLE);
				}
				// Validation shows only after the field loses focus: leaving it empty marks an
				// error, and returning focus clears the error while the user edits.
				if (!mNickname.hasFocus() && mNickname.getText().toString().isEmpty()) {
					mNicknameArea.setBackgroundResource(R.drawable.input_text_bg_error);
					mNicknameErrorText .setVisibility(View.VISIBLE);
				} else {
					mNicknameArea.setBackgroundResource(R.drawable.input_text_bg);
					mNicknameErrorText.setVisibility(View.GONE);
				}
			}
		});
		mNicknameArea = rootView.findViewById(R.id.nickname_area);
		mNicknameErrorText = rootView.findViewById(R.id.nickname_error_text);
		
		mEmailArea = rootView.findViewById(R.id.email_area);
		mEmailErrorText = rootView.findViewById(R.id.email_error_text);
		
		mClearEmail = (Button) rootView.findViewById(R.id.clear_email);
		mClearEmail.setTypeface(font);
		mClearEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEmail.setText("");
			}
		});
		mEmail = (EditText) rootView.findViewById(R.id.email);
		mEmail.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (mEmail.getText().length() > 0 && mEmail.hasFocus()) {
					mClearEmail.setVisibility(View.VISIBLE);
				} else {
					mClearEmail.setVisibility(View.INVISIBLE);
				}
				updateNextButton();
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		mEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (mEmail.getText().length() > 0 && mEmail.hasFocus()) {
					mClearEmail.setVisibility(View.VISIBLE);
				} else {
					mClearEmail.setVisibility(View.INVISIBLE);
				}
				// Same focus rule as the nickname, but the test is Utils.isValidEmail on the text
				// rather than non-emptiness.
				if (!mEmail.hasFocus() && !Utils.isValidEmail(mEmail.getText())) {
					mEmailArea.setBackgroundResource(R.drawable.input_text_bg_error);
					mEmailErrorText .setVisibility(View.VISIBLE);
				} else {
					mEmailArea.setBackgroundResource(R.drawable.input_text_bg);
					mEmailErrorText.setVisibility(View.GONE);
				}
			}
		});
		
		icon = (TextView) rootView.findViewById(R.id.password_icon);
		icon.setTypeface(font);
		icon = (TextView) rootView.findViewById(R.id.confirm_password_icon);
		icon.setTypeface(font);
		
		mPassword = (EditText) rootView.findViewById(R.id.password);
		// This watcher and the check listener refer to mShowPasswordCheck, which is assigned just
		// below; that works because both fire only after onCreateView has finished wiring.
		mPassword.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Unlike the clear buttons, the show-password toggle depends only on the text
				// being non-empty, not on focus.
				if (mPassword.getText().length() > 0) {
					mShowPasswordCheck.setVisibility(View.VISIBLE);
				} else {
					mShowPasswordCheck.setVisibility(View.INVISIBLE);
				}
				updateNextButton();
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		mShowPasswordCheck = (CheckBox) rootView.findViewById(R.id.show_password_check);
		mShowPasswordCheck.setTypeface(font);
		mShowPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked shows plain text by removing the transformation; unchecked masks the
				// text again and restores select-all on focus. The glyph swaps between the eye and
				// eye-slash icons.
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
		mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String password = mPassword.getText().toString();
				// Validity comes from Utils.isValidPassword and is shown only once focus leaves
				// the field.
				if (!mPassword.hasFocus() && !Utils.isValidPassword(password)) {
					mPasswordArea.setBackgroundResource(R.drawable.input_text_bg_error);
					mPasswordErrorText .setVisibility(View.VISIBLE);
				} else {
					mPasswordArea.setBackgroundResource(R.drawable.input_text_bg);
					mPasswordErrorText.setVisibility(View.GONE);
				}
			}
		});
		mPasswordArea = rootView.findViewById(R.id.password_area);
		mPasswordErrorText = rootView.findViewById(R.id.password_error_text);

		mConfirmPassword = (EditText) rootView.findViewById(R.id.confirm_password);
		mConfirmPassword.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (mConfirmPassword.getText().length() > 0) {
					mShowConfirmPasswordCheck.setVisibility(View.VISIBLE);
				} else {
					mShowConfirmPasswordCheck.setVisibility(View.INVISIBLE);
				}
				updateNextButton();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		mShowConfirmPasswordCheck = (CheckBox) rootView.findViewById(R.id.show_confirm_password_check);
		mShowConfirmPasswordCheck.setTypeface(font);
		mShowConfirmPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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
		mConfirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String password = mPassword.getText().toString();
				String confirm = mConfirmPassword.getText().toString();
				// The match is checked only when the confirm field loses focus, against the
				// password at that moment. Editing the password afterwards does not refresh this
				// error, though updateNextButton still disables Next on a mismatch.
				if (!mConfirmPassword.hasFocus() && !confirm.equals(password)) {
					mConfirmPasswordArea.setBackgroundResource(R.drawable.input_text_bg_error);
					mConfirmPasswordErrorText.setVisibility(View.VISIBLE);
				} else {
					mConfirmPasswordArea.setBackgroundResource(R.drawable.input_text_bg);
					mConfirmPasswordErrorText.setVisibility(View.GONE);
				}
				
			}
		});
		mConfirmPasswordArea = rootView.findViewById(R.id.confirm_password_area);
		mConfirmPasswordErrorText = rootView.findViewById(R.id.confirm_password_error_text);
		
		View nextButton = rootView.findViewById(R.id.next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = rootView.findViewById(R.id.next_button);
			    InputMethodManager imm = (InputMethodManager) getActivity()
			    		.getSystemService(Context.INPUT_METHOD_SERVICE);
			    // The soft keyboard is hidden using the Next button's window token before the move
			    // on is queued.
			    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			    
				onNextPressed();
			}
		});
		TextView serviceNotice = (TextView) rootView.findViewById(R.id.service_notice);
		serviceNotice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.startPoliciesPage(getActivity());
			}
		});
		// Posted rather than called directly because getView() returns null until onCreateView has
		// returned, and updateNextButton would otherwise skip setting the initial button state.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				updateNextButton();
			}
		});
		return rootView;
	}
	
	private void updateNextButton() {
		// Returns without change while the fragment has no view, such as when a watcher fires
		// before onCreateView has returned.
		if (getView() != null) {
			View button = getView().findViewById(R.id.next_button);
			boolean enable = false;
			String password = mPassword.getText().toString();
			String confirm = mConfirmPassword.getText().toString();
			// All five checks must pass: both passwords valid, the two identical, a non-empty
			// nickname and a valid email. For example, password and confirm both "abc123" with
			// nickname "a" enable Next only if Utils accepts that password and the email. A
			// confirm of "abc124" disables Next whatever else holds.
			if (Utils.isValidPassword(password) && Utils.isValidPassword(confirm)
					&& confirm.equals(password) && !mNickname.getText().toString().isEmpty()
					&& Utils.isValidEmail(mEmail.getText())) {
				enable = true;
			}
			button.setEnabled(enable);
		}
	}

	private void onNextPressed() {
		// The move on runs on a later message loop pass, after the click and the keyboard hide
		// request have been handled.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				nextPage();
			}
		});
	}
	
	private void nextPage() {
		// Nothing happens when no listener is set, for example after onDetach.
		if (mListener != null) {
			try {
				// Values are read by id from the whole activity hierarchy rather than from the
				// fields. The confirmation is not passed on, since updateNextButton already
				// required it to match.
				EditText item = (EditText) getActivity().findViewById(R.id.nickname);
				String nickname = item.getText().toString();
				item = (EditText) getActivity().findViewById(R.id.email);
				String email = item.getText().toString();
				item = (EditText) getActivity().findViewById(R.id.password);
				String password = item.getText().toString();
				mListener.onEmailLoginResult(nickname, email, password);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the listener makes a nextPage that runs later do nothing instead of calling the
		// host.
		mListener = null;
	}

	/**
	 * Implemented by the host to receive the entered nickname, email and password as raw text.
	 */
	public interface OnEmailLoginListener {
		void onEmailLoginResult(String nickname, String email, String password);
	}
}
