/*
 * Shows the welcome screen with a background image and one button, whose press tells the listener
 * through onExit to leave this page. While visible, it hides the activity's title bar and reports
 * the screen to the shared AnalyticManager, pairing its onResume and onPause calls. The listener
 * comes in through newInstance and is dropped on detach.
 */
package com.milador.musicplayalong;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.milador.musicplayalong.commons.AnalyticManager;
import com.google.android.gms.analytics.Tracker;

public class WelcomeFragment extends Fragment {
	private TitleBarView mTitleBar;
    private Handler mHandler;
    private PageCallbackListener mListener;
    private Tracker mTracker;

    public static WelcomeFragment newInstance(PageCallbackListener listener) {
        WelcomeFragment fragment = new WelcomeFragment();
        fragment.setListener(listener);
        return fragment;
    }
    
    private void setListener(PageCallbackListener listener) {
    	mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// Clicks are posted here, so exit runs on this thread after the click dispatch has
    	// finished.
    	mHandler = new Handler();

        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getActivity().getApplication();
        // getActivity is usable in onCreate because the fragment is attached first; the
        // application must be a MyApplication or the cast throws.
        mTracker = application.getDefaultTracker();        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_welcome, container, false);

        rootView.findViewById(R.id.select_ins_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						exit();
					}
				});
			}
		});
        
        ImageView bgView = (ImageView) rootView.findViewById(R.id.background_image);
        bgView.setImageResource(R.drawable.bg_welcome);
        
        return rootView;
    }
    
	private void exit() {
		// Does nothing when no listener is set, as for a fragment the system recreated or one
		// already detached.
		if(mListener != null)
			mListener.onExit(this);
	}
	
    @Override
    public void onResume() {
        super.onResume();
        // mTitleBar comes from onActivityCreated, which runs before onResume; it is null when the
        // activity has no title bar view.
        if (mTitleBar != null) {
        	mTitleBar.hide();
        }

        // Track screen view with the analytics manager
        final AnalyticManager analytics = AnalyticManager.shared();
        // The null check skips tracking when no shared manager is available.
        if(analytics != null) {
            analytics.sendScreenNameWithGA("WelcomeFragment");
            analytics.onResume(this);
        }        
    }
    
    @Override
    public void onPause() {
    	final AnalyticManager analytics = AnalyticManager.shared();
    	if(analytics != null) {
    		// The analytics pause is reported before super.onPause, mirroring the resume call made
    		// after super.onResume.
    		analytics.onPause(this);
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
