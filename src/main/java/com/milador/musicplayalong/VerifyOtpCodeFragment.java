/*
 * Shows a screen where the user types a one-time verification code and passes it to a listener
 * when the verify button is pressed. newInstance stores a listener in a field. On click, a posted
 * task hides the keyboard, reads the code field and calls onAction with ACTION_VERIFY_CODE. If no
 * listener is set, it falls back to the host activity. The activity's title bar is looked up in
 * onActivityCreated, then shown, titled and used to pad the content in onResume.
 */
package com.milador.musicplayalong;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

public class VerifyOtpCodeFragment extends Fragment {

    /**
     * Created in onCreate, so work posted from the click listener runs later on the same thread,
     * after the click dispatch has returned.
     */
    private Handler mHandler;
    /**
     * Set only through newInstance and cleared in onDetach; when it is null, the click task uses
     * the host activity instead if that activity implements OnActionListener.
     */
    private OnActionListener mListener;
    private TitleBarView mTitleBar;
    private UserProfile mProfile;

    /**
     * The only action code this fragment reports; it is passed as the action argument to onAction,
     * with the entered code as the result.
     */
    public static final int ACTION_VERIFY_CODE = 0;
    
    public interface OnActionListener {
        public void onAction(int action, String result);
    }
    
    /**
     * Listener and profile go into fields rather than the arguments bundle, so a fragment the
     * system recreates with the empty constructor starts with both null and relies on the activity
     * fallback.
     */
    public static VerifyOtpCodeFragment newInstance(UserProfile profile, OnActionListener listener) {
        VerifyOtpCodeFragment fragment = new VerifyOtpCodeFragment();
        fragment.setProfile(profile);
        fragment.setListener(listener);
        return fragment;
    }

    private void setProfile(UserProfile profile) {
        mProfile = profile;
    }

    private void setListener(OnActionListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.fragment_verify_otp_code, container, false);

		Button button = (Button)rootView.findViewById(R.id.verify_button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
                        //hide the keyboard
                        View view = getView().findViewById(R.id.verify_button);
                        // The soft keyboard is dismissed using the verify button's window token
                        // before the code is read and reported.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(),0);

                        EditText input = (EditText)getView().findViewById(R.id.verify_code);
                        String verifyCode = input.getText().toString();
                        OnActionListener listener = mListener;
                        if (listener == null && getActivity() instanceof OnActionListener) {
                            listener = (OnActionListener) getActivity();
                        }
                        if (listener != null) {
                            listener.onAction(ACTION_VERIFY_CODE,verifyCode);
                        }
					}
				});
			}
		});
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mTitleBar != null) {
        	mTitleBar.show();
        	
            mTitleBar.setTitle("Verify OPT");
            // Top padding equal to the bar's height keeps the content from lying under the title
            // bar; mTitleBar is set in onActivityCreated, which runs before onResume.
            getView().setPadding(0, mTitleBar.getHeight(), 0, 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTitleBar = (TitleBarView) getActivity().findViewById(R.id.title_bar);
    }
    
    @Override
    public void onDetach() {
    	super.onDetach();
    	// Dropping the listener keeps a detached fragment from holding its caller; a later click
    	// would then go to the activity, if it implements the interface.
    	mListener = null;
    }
}
