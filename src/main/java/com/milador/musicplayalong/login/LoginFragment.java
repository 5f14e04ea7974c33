/*
 * Presents the login choices over a paged background image and reports which one the user picked.
 * Each of the five login buttons posts a returnResult call with its LOGIN_TYPE constant to the
 * Handler made in onCreate. returnResult passes that int to the OnLoginListener given to
 * newInstance. At the pager's first layout, the current background image's matrix is copied into
 * mPagerMatrix for the adapter's animation. onPause and onDetach stop that animation, and onDetach
 * also drops the listener.
 */
package com.milador.musicplayalong.login;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.milador.musicplayalong.BackgroundImagePagerAdapter;
import com.milador.musicplayalong.MyApplication;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.TitleBarView;
import com.milador.musicplayalong.Utils;
import com.milador.musicplayalong.commons.AnalyticManager;
import com.google.android.gms.analytics.Tracker;
import com.viewpagerindicator.CirclePageIndicator;

public class LoginFragment extends Fragment {
	public static final String TAG = "LoginFragment";
	private OnLoginListener mListener;
	
	/**
	 * Values passed to onLoginResult to tell the host which button was pressed.
	 */
	public static final int LOGIN_TYPE_NORMAL = 0;
	public static final int LOGIN_TYPE_FACEBOOK = 1;
	public static final int LOGIN_TYPE_WEIBO = 3;
	public static final int LOGIN_TYPE_EMAIL = 4;
	public static final int LOGIN_TYPE_TENCENT = 5;
	
	private ViewPager mPager;	
	private CirclePageIndicator mPageIndicator;
	private TitleBarView mTitleBar;
	private BackgroundImagePagerAdapter mAdapter;
	/**
	 * Copy of the current background image's matrix, taken at first layout and meant for the
	 * adapter's updateAnimation.
	 */
	private Matrix mPagerMatrix;
	private Tracker mTracker;
	private Handler mHandler;
	
	public static LoginFragment newInstance(OnLoginListener listener) {
		LoginFragment fragment = new LoginFragment();
		fragment.setListener(listener);
		return fragment;
	}	

	private void setListener(OnLoginListener listener) {
		mListener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		mHandler = new Handler();
		MyApplication application = (MyApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_login, container, false);
		rootView.findViewById(R.id.normal_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posting defers the result to a later message loop pass, after the click callback
				// has returned; the other four buttons do the same with their own type.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						returnResult(LOGIN_TYPE_NORMAL);
					}
				});
			}
		});
		rootView.findViewById(R.id.email_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						returnResult(LOGIN_TYPE_EMAIL);
					}
				});
			}
		});
		rootView.findViewById(R.id.facebook_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						returnResult(LOGIN_TYPE_FACEBOOK);
					}
				});
			}
		});
		rootView.findViewById(R.id.weibo_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						returnResult(LOGIN_TYPE_WEIBO);
					}
				});
			}
		});
		
		rootView.findViewById(R.id.tencent_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						returnResult(LOGIN_TYPE_TENCENT);
					}
				});
			}
		});
		mPager = (ViewPager) rootView.findViewById(R.id.background_image_flipper);
		// The adapter is built on the same pager that the indicator is attached to just below, so
		// page dots and images stay in step.
		mAdapter = new BackgroundImagePagerAdapter(getActivity(), mPager, null);
		
		mPageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
		mPageIndicator.setViewPager(mPager);
		// Runs at the pager's first global layout, when the current image has its matrix. new
		// Matrix copies it so later changes to the image do not alter the saved one, and the
		// listener removes itself so the capture happens once.
		mPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				ImageView view = mAdapter.getCurrentBackgroundImage();
				mPagerMatrix = new Matrix(view.getImageMatrix());
				removeOnGlobalLayoutListener(mPager, this);
			}
		});
		
		
		TextView serviceNotice = (TextView) rootView.findViewById(R.id.service_notice);
		serviceNotice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.startPoliciesPage(getActivity());
			}
		});
		
		return rootView;
	}

	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
	@SuppressWarnings("deprecation")
	public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
		// API 16 renamed the removal method, and older versions only have the deprecated name. The
		// TargetApi and SuppressWarnings annotations silence lint for the two branches.
		if (Build.VERSION.SDK_INT < 16) {
			v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
		} else {
			v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
		}
	}
	
	private void startPagerAnimation() {
		mAdapter.updateAnimation(mPagerMatrix);
		mPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mAdapter.updateAnimation(mPagerMatrix);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	
	private void stopPagerAnimation() {
		mAdapter.stopAnimation();
	}
	
	private void returnResult(int type) {
		// A press queued after onDetach is ignored because the listener is then null.
		if (mListener != null) {
			mListener.onLoginResult(type);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hides the activity's title bar, which EmailLoginFragment shows, so this screen uses the
		// full height.
		mTitleBar = (TitleBarView) getActivity().findViewById(R.id.title_bar);
		if (mTitleBar != null) {
			mTitleBar.hide();
		}
		AnalyticManager analyticManager = AnalyticManager.shared();
		if (analyticManager != null) {
			// TAG is reported as the screen name only when AnalyticManager.shared() returns an
			// instance.
			analyticManager.sendScreenNameWithGA(TAG);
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
		// Stops the background animation whenever the screen leaves the foreground.
		mAdapter.stopAnimation();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
		// Clears the listener so queued returnResult calls do nothing, then stops the background
		// animation through the same adapter call as onPause.
		stopPagerAnimation();
	}
	
	/**
	 * Implemented by the host; loginType is one of the LOGIN_TYPE constants above.
	 */
	public interface OnLoginListener {
		void onLoginResult(int loginType);
	}
}
