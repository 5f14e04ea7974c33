/*
 * Lets the user pick a country from the list returned by CodeList.getCountry, using a
 * single-choice dialog that opens when the country field is clicked or gains focus. The chosen
 * Country is stored as the field's tag and its id in mSelectedCountryID. The next button is
 * enabled only while the field has text. Pressing next hides the keyboard and posts a call that
 * passes the tagged country's id to the listener. onCreate must run before updateCountryID or the
 * dialog, because it creates the handler and loads the country list.
 */
package com.milador.musicplayalong;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.milador.musicplayalong.api.CodeList;
import com.milador.musicplayalong.commons.AnalyticManager;
import com.google.android.gms.analytics.Tracker;

public class CountrySelectFragment extends Fragment {
	private static final String TAG = "EmailLoginFragment";
	
	/**
	 * The title is also kept in the arguments Bundle. The listener is held in a field, and after
	 * recreation it is taken from the activity when the activity implements the interface.
	 */
	public static CountrySelectFragment newInstance(String title, OnCountrySelectListener listener) {
		CountrySelectFragment f = new CountrySelectFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		f.setArguments(args);
		f.setTitle(title);
		f.setListener(listener);
		return f;
	}
	
	// ====================================================================================================
	private String mTitle;
	private void setTitle(String title) { mTitle = title; }
	
	private Tracker mTracker;
    
    private OnCountrySelectListener mListener;
    private void setListener(OnCountrySelectListener listener) { mListener = listener; }
    	
	private EditText mCountry;
	/**
	 * Id of the current choice. updateCountryID and the dialog set it, and the dialog uses it to
	 * pick its preselected row.
	 */
	private String mSelectedCountryID;
	private Country[] mCountryList;
	private Handler mHandler; 
	
	@Override
	public void onResume() {
		super.onResume();
		// The title bar is part of the activity's layout; when it is present, the fragment view is
		// padded by its height so content starts below it.
		mTitleBar = (TitleBarView) getActivity().findViewById(R.id.title_bar);
		if( mTitleBar != null ) {
			mTitleBar.show();
			mTitleBar.setTitle(mTitle);				
			getView().setPadding(0, mTitleBar.getHeight(), 0, 0);
		}
		
		AnalyticManager analyticManager = AnalyticManager.shared();
		if( analyticManager != null ) {
			analyticManager.sendScreenNameWithGA("CountrySelectFragment");			
			analyticManager.onResume(this);
		}
	}
	
	@Override
	public void onPause() {
		AnalyticManager analyticManager = AnalyticManager.shared();
		if( analyticManager != null ) {
			analyticManager.onPause(this);
		}	
		super.onPause();	
	}
		
	
	public interface OnCountrySelectListener {
		public void onCountrySelected(String countryID);
	}

	/**
	 * Stores the id at once but fills the field later on the handler, and only if the field is
	 * still empty, so a country already chosen or typed is kept while the stored id still drives
	 * the dialog's preselection. An id that is not in the list leaves the field unchanged.
	 */
	public void updateCountryID(final String countryID) {
		mSelectedCountryID = countryID;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Country c: mCountryList) {
					if( c.getCountryID().equals(countryID) ) {
						if( mCountry.getText().toString().isEmpty() ) {							
							mCountry.setText(c.getCountryName());
							mCountry.setTag(c);
							Log.i(TAG, "country id = " + c.getCountryID());
						}
						break;
					}
				}				
			}
		});
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_country_select, container, false);
		
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
		TextView icon = (TextView)rootView.findViewById(R.id.country_icon);
		icon.setTypeface(font);

		mCountry = (EditText)rootView.findViewById(R.id.country);
		// Reaching the field by focus, not only by a click, also opens the dialog.
		mCountry.setOnFocusChangeListener( new View.OnFocusChangeListener() {									
			@Override 
			public void onFocusChange(View v, boolean hasFocus) {
				if( hasFocus )
					popupCountrySelectDialog();
			}
		});
		
		mCountry.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every text change, including those made by the dialog or by updateCountryID,
				// re-evaluates the next button.
				updateNextButton();				
			}
		});
		
		mCountry.setOnClickListener(new View.OnClickListener() {									
			@Override 
			public void onClick(View v) {
				popupCountrySelectDialog();
			}
		});
						
		rootView.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {									
			@Override 
			public void onClick(View v) {				
				View view = rootView.findViewById(R.id.next_button);
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);				
				
				onNextPressed();
			}
		});
		
		TextView text = (TextView)rootView.findViewById(R.id.service_notice);
		text.setOnClickListener(new View.OnClickListener() {									
			@Override 
			public void onClick(View v) {				
				Utils.startPoliciesPage(getActivity());
			}
		});
		
		return rootView;
	}
	
	private void popupCountrySelectDialog() {
        final Country[] countries = mCountryList;
        // Stays at the first row when no country matches the stored id, for example while nothing
        // has been chosen yet and the id is null.
        int selected = 0;
        final String[] items = new String[countries.length];
        for(int i=0; i<countries.length; i++) {
            items[i] = countries[i].getCountryName();
            if( mCountryList[i].getCountryID().equals(mSelectedCountryID))
                selected = i;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Text, tag and id are set together so the shown name, the value nextPage sends
                // and the dialog's next preselection all agree.
                mCountry.setText(items[which]);
                mCountry.setTag(countries[which]);
                mSelectedCountryID = mCountryList[which].getCountryID();
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
	
	private void updateNextButton() {
		if( getView() != null ) {
			// Only the text is checked here, not whether a Country tag is set.
			getView().findViewById(R.id.next_button).setEnabled(!mCountry.getText().toString().isEmpty());	
		}
	}
	
	// =========================================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		if( getArguments() != null ) {
			mTitle = getArguments().getString("title");
		}
		// A listener passed to newInstance takes precedence over the activity.
		if( mListener == null && getActivity() instanceof OnCountrySelectListener ) {
			mListener = (OnCountrySelectListener) getActivity();
		}
		// Must be loaded here, before the view exists, because both the dialog and updateCountryID
		// iterate over it.
		mCountryList = CodeList.getCountry();
        MyApplication application = (MyApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// After detach nextPage finds a null listener, so a next press posted earlier makes no
		// callback.
		mListener = null;
	}
	
	// ===========================================================================================
	private void onNextPressed() {
		// Posting defers nextPage until the click handler, including the keyboard hide, has
		// returned.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				nextPage();						
			}
		});
	}
	
	private void nextPage() {
		Country country;
		
		if( mListener != null ) {
			try {
				// If the field has no Country tag, the cast or getCountryID call throws; the catch
				// prints the trace and the listener is not called.
				country = (Country)mCountry.getTag();
				mListener.onCountrySelected(country.getCountryID());
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
	}

	// ===========================================================================================
	private TitleBarView mTitleBar;

}
