/*
 * Shows one e-mail field with a clear button and a next button, and hands the typed address to a
 * listener when next is pressed. Text and focus watchers keep the clear button, the error styling
 * and the next button's enabled state in step with the field. The listener is given only through
 * newInstance and is dropped in onDetach. The title bar is looked up in onActivityCreated and
 * shown with this screen's title in onResume.
 */
package com.milador.musicplayalong;

import android.app.Fragment;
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

import com.milador.musicplayalong.commons.AnalyticManager;
import com.google.android.gms.analytics.Tracker;

public class ForgotPasswordFragment extends Fragment {

    private Handler mHandler;
    private OnActionListener mListener;
    private TitleBarView mTitleBar;
    private Tracker mTracker;
    private EditText mEmail;
    private Button mClearEmail;
    private View mEmailArea;
    private View mEmailErrorText;
    /**
     * Action code passed to OnActionListener.onAction when the user asks for the verification
     * mail.
     */
    public static final int ACTION_SEND_VERIFY_MAIL = 0;

    /**
     * The listener is stored directly in a field by setListener.
     */
    public static ForgotPasswordFragment newInstance(OnActionListener listener) {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        fragment.setListener(listener);
        return fragment;
    }

    private void setListener(OnActionListener listener) {
        mListener = listener;
    }

    /**
     * Receives ACTION_SEND_VERIFY_MAIL and the field's text exactly as typed.
     */
    public interface OnActionListener {
        void onAction(int action, String email);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler();

        MyApplication application = (MyApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        // Loads the icon font from the app's assets; the e-mail icon and the clear button both
        // draw their glyphs with it.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
                "fontawesome-webfont.ttf");
        TextView icon = (TextView) rootView.findViewById(R.id.email_icon);
        icon.setTypeface(font);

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

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Runs on every edit. The clear button shows only while the field holds text and has
            // focus. The next button is then re-checked against the address.
            @Override
            public void afterTextChanged(Editable s) {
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

                // Error styling appears only when focus leaves the field and the address fails the
                // check, so the user is not flagged while typing. Regaining focus, or an address
                // that passes, restores the normal background.
                if (!mEmail.hasFocus() && !Utils.isValidEmail(mEmail.getText())) {
                    mEmailArea.setBackgroundResource(R.drawable.input_text_bg_error);
                    mEmailErrorText.setVisibility(View.VISIBLE);
                } else {
                    mEmailArea.setBackgroundResource(R.drawable.input_text_bg);
                    mEmailErrorText.setVisibility(View.GONE);
                }
            }
        });

        rootView.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                View nextButton = rootView.findViewById(R.id.next_button);
                // The literal is the input-method service name. The keyboard is hidden before the
                // listener runs.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        "input_method");
                imm.hideSoftInputFromWindow(nextButton.getWindowToken(), 0);

                onNextPressed();
            }
        });

        return rootView;
    }

    /**
     * getView is null before onCreateView and after the view is destroyed, and then nothing
     * changes. Otherwise the next button is enabled only for an address that passes
     * Utils.isValidEmail.
     */
    private void updateNextButton() {
        if (getView() != null) {
            final View button = getView().findViewById(R.id.next_button);
            button.setEnabled(Utils.isValidEmail(mEmail.getText()));
        }
    }

    private void onNextPressed() {
        // Posting delays the listener call until the click handling has returned; it runs on the
        // thread that created mHandler in onCreate.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                nextPage();
            }
        });
    }

    private void nextPage() {
        // mListener is null after onDetach, or when the fragment was not made through newInstance;
        // a press then does nothing.
        if (mListener != null) {
            mListener.onAction(ACTION_SEND_VERIFY_MAIL,
                    mEmail.getText().toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // mTitleBar is set in onActivityCreated, which runs before onResume. The top padding keeps
        // the form below the title bar. updateNextButton then restores the button state for any
        // text already in the field.
        if (mTitleBar != null) {
            mTitleBar.show();
            mTitleBar.setTitle(getString(R.string.forgot_password_title));
            getView().setPadding(0, mTitleBar.getHeight(), 0, 0);
        }

        updateNextButton();

        AnalyticManager analyticManager = AnalyticManager.shared();
        if (analyticManager != null) {
            analyticManager.sendScreenNameWithGA("ForgotPasswordFragment");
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
}
