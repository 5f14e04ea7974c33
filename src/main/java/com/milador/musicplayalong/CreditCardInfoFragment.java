/*
 * Collects the card holder, phone, card number, expiry and CVV2 from a form. When pay is pressed,
 * it passes them as a CreditCardInfo to a listener with ACTION_PAY_CODE. The listener given to
 * newInstance is used first, with the activity as the fallback when it implements
 * OnActionListener. The title bar is looked up in onActivityCreated and used in onResume, which
 * comes later in the lifecycle.
 */
package com.milador.musicplayalong;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class CreditCardInfoFragment extends Fragment {
	private UserProfile	mProfile;
	private void setProfile(UserProfile profile) { mProfile = profile; }
	public static final int	ACTION_PAY_CODE = 0;
	/**
	 * The profile and listener are kept only in fields, not in an arguments Bundle.
	 */
	public static CreditCardInfoFragment newInstance(UserProfile profile, OnActionListener	listener) {
		CreditCardInfoFragment f = new CreditCardInfoFragment();
		f.setProfile(profile);
		f.setListener(listener);
		return f;
	}
	
	private OnActionListener	mListener;
	private void setListener(OnActionListener	listener) { mListener = listener; }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_credit_card_info, container, false);
		
		Button button = (Button)rootView.findViewById(R.id.pay_button);
		
		button.setOnClickListener( new	View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The form is read in a posted task after the click returns, and every value is
				// passed on as the typed string.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						CreditCardInfo card = new CreditCardInfo();						
						
						EditText edit = (EditText)getView().findViewById(R.id.credit_holder);
						card.setCreditHolder(edit.getText().toString());
						
						edit = (EditText)getView().findViewById(R.id.phone_number);
						card.setPhoneNumber(edit.getText().toString());
						
						edit = (EditText)getView().findViewById(R.id.card_number);
						card.setCardNumber(edit.getText().toString());
						
						edit = (EditText)getView().findViewById(R.id.card_valid_ym);
						card.setCardValidYM(edit.getText().toString());
						
						edit = (EditText)getView().findViewById(R.id.card_cvv2);
						card.setCardCVV2(edit.getText().toString());

				        // Copying to a local lets the activity fallback apply to this one call
				        // without changing mListener.
				        OnActionListener listener = mListener;
				        if (listener == null && getActivity() instanceof OnActionListener) {
				            listener = (OnActionListener) getActivity();
				        }
				        if (listener != null) {
				            listener.onAction(ACTION_PAY_CODE, card);
				        }
					}
				});
	        }
	    });

		((EditText)rootView.findViewById(R.id.credit_holder)).setText("");		
		((EditText)rootView.findViewById(R.id.phone_number)).setText("");
		((EditText)rootView.findViewById(R.id.card_number)).setText("");
		((EditText)rootView.findViewById(R.id.card_valid_ym)).setText("");
		((EditText)rootView.findViewById(R.id.card_cvv2)).setText("");

		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// mTitleBar stays null when the activity has no title bar, and the view then keeps no top
		// padding.
		if( mTitleBar != null ) {
			mTitleBar.show();
			mTitleBar.setTitle("Verify OPT");	
			getView().setPadding(0, mTitleBar.getHeight(), 0, 0);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mTitleBar = (TitleBarView)getActivity().findViewById(R.id.title_bar);		
	}

	
	@Override
	public void onDetach() {
		super.onDetach();
		// From detach on, a pay action can reach a listener only through the activity fallback.
		mListener = null;
	}
	
	// ===========================================================================================
	private TitleBarView mTitleBar;
	private Handler	mHandler;
	
	public interface OnActionListener {
		public void	onAction(int actionCode, CreditCardInfo card);
	}

}
