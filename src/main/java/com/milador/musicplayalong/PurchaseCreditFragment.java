/*
 * Lets the user pick one of two credit packs and confirms the choice in two dialogs before
 * reporting it. Each button posts to mHandler to show a caution dialog. Its OK opens a confirm
 * dialog, whose Purchase posts again to send ACTION_PURCHASE_CREDIT and the pack code to the
 * listener. The listener comes from newInstance and is cleared in onDetach; while it is null, the
 * hosting activity is used if it implements OnActionListener. The title bar is found in
 * onActivityCreated and shown in onResume.
 */
package com.milador.musicplayalong;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class PurchaseCreditFragment extends Fragment {
	/**
	 * The only action code this fragment sends.
	 */
	public static final int ACTION_PURCHASE_CREDIT = 0;
	
	/**
	 * Profile and listener are stored straight into fields rather than passed through fragment
	 * arguments.
	 */
	public static PurchaseCreditFragment newInstance(UserProfile profile, OnActionListener listener) {
		PurchaseCreditFragment fragment = new PurchaseCreditFragment();
		fragment.setProfile(profile);
		fragment.setListener(listener);
		return fragment;
	}
	
	// The user profile.
	private UserProfile mProfile;
	
	// The listener handles user actions.
	private OnActionListener mListener;
	
	private TitleBarView mTitleBar;
	
	/**
	 * Created in onCreate, which runs before onCreateView, so the button handlers always find it
	 * set.
	 */
	private Handler mHandler;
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
		View rootView = inflater.inflate(R.layout.fragment_purchase_credit, container, false);
		Button button10 = (Button)rootView.findViewById(R.id.purchase_credit_10_button);
		button10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posting defers the dialog to a later pass of the main thread's message loop
				// instead of showing it inside the click callback.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The pack code string is passed unchanged through both dialogs and on to
						// the listener.
						showAlertDialog("A0010");
					}
				});
			}
		});
		
		Button pack50Button = (Button)rootView.findViewById(R.id.purchase_credit_50_button);
		pack50Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showAlertDialog("M0050");
					}
				});
			}
		});
		
		return rootView;
	}
	
	private void showAlertDialog(String iapType) {
		new AlertDialog.Builder(getActivity())
		.setMessage("Caution! Don't exit. Keep the connection during purchase transition.")
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The confirm dialog is reached only through OK; Cancel has no listener and just
				// dismisses.
				showConfirmDialog(iapType);
			}
		})
		.setNegativeButton("Cancel", null)
		.show();
	}
	
	private void showConfirmDialog(final String iapType) {
		new AlertDialog.Builder(getActivity())
		.setMessage("Do you want to buy: " + iapType)
		.setPositiveButton("Purchase", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// A local copy lets the null check and the call use the same value; if
						// neither the field nor the activity supplies a listener, the purchase is
						// dropped without notice.
						OnActionListener listener = mListener;
						if (listener == null && getActivity() instanceof OnActionListener) {
							listener = (OnActionListener) getActivity();
						}
						if (listener != null) {
							listener.onAction(ACTION_PURCHASE_CREDIT, iapType);
						}
					}
				});
			}
		})
		.setNegativeButton("Cancel", null)
		.show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mTitleBar != null) {
			mTitleBar.show();
			mTitleBar.setTitle(getResources().getString(R.string.package_title));
			// Top padding equal to the bar's height keeps content below the title bar; the height
			// is 0 if the bar has not been laid out yet.
			getView().setPadding(0, mTitleBar.getHeight(), 0, 0);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Looked up in the activity's layout, so it is null when that layout has no title_bar;
		// onResume checks for this.
		mTitleBar = (TitleBarView) getActivity().findViewById(R.id.title_bar);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
	
	/**
	 * The listener to handle the user actions. 
	 * 
	 */
	public interface OnActionListener {
		/**
		 * The first int parameter is the action, the latter one is the product which will be acted.
		 * @param action the action
		 * @param iapType the product to purchase
		 */
		void onAction(int action, String iapType);
	}
}
