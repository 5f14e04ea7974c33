/*
 * Collects an email and password and hands them to a listener for login. onCreateView inflates the
 * form and wires watchers on both fields, and each edit re-runs updateNextButton so the next
 * button is enabled only while Utils accepts both values. onResume shows the activity's title bar
 * and pads the form below it, then reports the screen to AnalyticManager, which onPause mirrors.
 * The next and forgot-password clicks are posted through mHandler, so the listener runs after the
 * click returns; onDetach clears the listener, so tasks that run later do nothing.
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

public class NormalLoginFragment extends Fragment {
	
	/**
	 * Callback the host supplies to receive the entered credentials or a forgot-password request.
	 */
	public interface OnNormalLoginListener {
		void onNormalLoginResult(String id, String password);
		
		void onForgotPassword();
	}

	private TitleBarView mTitleBar;
	private OnNormalLoginListener mListener;
	private View mEmailArea;
	private View mEmailErrorText;
	private Button mClearEmail;
	private EditText mEmail;
	private EditText mPassword;
	private CheckBox mShowPasswordCheck;
	/**
	 * Created in onCreate and used to defer listener calls out of the click handlers.
	 */
	private Handler mHandler;
	private Tracker mTracker;

	/**
	 * Builds the fragment with its listener set; the listener is held in a field, not in the
	 * argument bundle.
	 */
	public static NormalLoginFragment newInstance(OnNormalLoginListener l) {
		NormalLoginFragment frag = new NormalLoginFragment();
		frag.setListener(l);
		return frag;
	}
	
	private void setListener(OnNormalLoginListener l) {
		mListener = l;
	}

	@Override
	public void onResume() {
		super.onResume();

        // The title bar belongs to the activity layout, and top padding equal to its height keeps
        // the form from sitting under it. If the bar has not been laid out yet, getHeight returns
        // 0 and no padding is added.
        mTitleBar = (TitleBarView) getActivity().findViewById(R.id.title_bar);
        if (mTitleBar != null) {
            mTitleBar.show();
            mTitleBar.setTitle(getResources().getString(R.string.normal_login_title));
            getView().setPadding(0, mTitleBar.getHeight(), 0, 0);
        }
        // Brings the next button in line with whatever text the fields hold when the screen
        // returns.
        updateNextButton();

        
        // Analytic
        AnalyticManager analyticManager = AnalyticManager.shared();
        // shared() may return null, in which case analytics are skipped.
        if(analyticManager != null){
            analyticManager.sendScreenNameWithGA("NormalLoginFragment");
            analyticManager.onResume(this);
        }
	}
	@Override
	public void onPause() {
		//Analytic
        AnalyticManager analyticManager = AnalyticManager.shared();
        if(analyticManager != null){
            // The analytics pause is reported before super.onPause, the reverse of the order used
            // in onResume.
            analyticManager.onPause(this);
        }
		
		super.onPause();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		
		MyApplication application = (MyApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		final View rootView = inflater.inflate(R.layout.fragment_normal_login, container, false);

		// One typeface loaded from assets is shared by both icons, the clear button and the
		// show-password toggle, whose texts are icon glyphs.
		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
		TextView emailIcon = (TextView) rootView.findViewById(R.id.email_icon);
		emailIcon.setTypeface(typeface);
		TextView passwordIcon = (TextView) rootView.findViewById(R.id.password_icon);
		passwordIcon.setTypeface(typeface);

		mEmailArea = rootView.findViewById(R.id.email_area);
		mEmailErrorText = rootView.findViewById(R.id.email_error_text);
		mClearEmail = (Button) rootView.findViewById(R.id.clear_email);
		mClearEmail.setTypeface(typeface);
		mClearEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged below, which hides this button and
				// re-runs updateNextButton.
				mEmail.setText("");
			}
		});
		
		mEmail = (EditText) rootView.findViewById(R.id.email);
		mEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// The clear button shows only while the field has both text and focus. For
				// example, typing "a" shows it, and deleting back to empty hides it.
				if (mEmail.getText().length() > 0 && mEmail.hasFocus()) {
					mClearEmail.setVisibility(View.VISIBLE);
				} else {
					mClearEmail.setVisibility(View.INVISIBLE);
				}
				updateNextButton();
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
				// The email format is checked only when focus leaves the field, so the error state
				// never appears while typing. Regaining focus always takes the else branch and
				// clears the error.
				if (!mEmail.hasFocus() && !Utils.isValidEmail(mEmail.getText())) {
					mEmailArea.setBackgroundResource(R.drawable.input_text_bg_error);
					mEmailErrorText.setVisibility(View.VISIBLE);
				} else {
					mEmailArea.setBackgroundResource(R.drawable.input_text_bg);
					mEmailErrorText.setVisibility(View.GONE);
				}
			}
		});
		
		mPassword = (EditText) rootView.findViewById(R.id.password);
		mPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// The show-password toggle is visible only while the password is non-empty.
				if (mPassword.getText().length() > 0) {
					mShowPasswordCheck.setVisibility(View.VISIBLE);
				} else {
					mShowPasswordCheck.setVisibility(View.INVISIBLE);
				}
				updateNextButton();
			}
		});

		mShowPasswordCheck = (CheckBox) rootView.findViewById(R.id.show_password_check);
		mShowPasswordCheck.setTypeface(typeface);
		mShowPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked shows plain text by dropping the transformation. Unchecked restores
				// masking and select-all-on-focus.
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
		
		
		// next button
		rootView.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the soft keyboard using the button's window token before handing off.
				View view = rootView.findViewById(R.id.next_button);
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				onNextPressed();
			}
		});
		
		rootView.findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posting runs the callback after the click returns. mListener is checked inside
				// the task because onDetach may have cleared it by then.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.onForgotPassword();
						}
					}
				});
			}
		});

		return rootView;
	}
	
	
	/**
	 * Enabled only when both Utils checks pass. Skipped while getView() is null, as before
	 * onCreateView has returned.
	 */
	private void updateNextButton() {
		if (getView() != null) {
			View button = getView().findViewById(R.id.next_button);
			String password = mPassword.getText().toString();
			boolean enabled = Utils.isValidPassword(password) && Utils.isValidEmail(mEmail.getText());
			button.setEnabled(enabled);
		}
	}
	
	private void onNextPressed() {
        mHandler.post(new Runnable() {
			@Override
			public void run() {
				nextPage();
			}
        });
    }

	/**
	 * Reads both fields by looking up their ids in the activity's view hierarchy rather than
	 * through mEmail and mPassword, then passes the raw strings to the listener.
	 */
	private void nextPage() {
		if (mListener != null) {
			EditText editText = (EditText) getActivity().findViewById(R.id.email);
			String email = editText.getText().toString();
			editText = (EditText) getActivity().findViewById(R.id.password);
			String password = editText.getText().toString();
			mListener.onNormalLoginResult(email, password);
		}
	}
	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the listener here makes any tasks posted earlier skip their callbacks.
		mListener = null;
	}
}
