/*
 * Drives the app's title bar: a back button that pops the fragment back stack, a drawer button,
 * shortcut buttons whose visibility depends on the fragment in the container, and one of three
 * title modes (plain text, a tappable list title over an image background, or a custom view).
 * onAttachedToWindow looks up the views and sets the fixed listeners, so the other public methods
 * need it to have run first. Tapping the list title toggles mExpanded, which animates the bar
 * between its collapsed height and the display height, and updateButtons then hides the side
 * buttons while expanded.
 */
package com.milador.musicplayalong;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milador.musicplayalong.commons.AnalyticManager;

public class TitleBarView extends RelativeLayout {

	private static final String TAG = "TitleBarView";

	private TextView mBackStackButton;
	private TextView mTitle;
	private TextView mDrawerButton;
	private TextView mCustomButton;
	private TextView mPlayListButton;
	private TextView mHomeButton;
	private DrawerLayout mDrawerLayout;
	private ViewGroup mCustomViewContainer;
	private boolean mCustomButtonEnabled;
	/**
	 * Layout height recorded on attach, after the status bar height was added on KitKat and later;
	 * collapsing animates back to it.
	 */
	private int mCollapsedHeight;
	/**
	 * True while the bar is grown to the display height; every button update hides its buttons
	 * while it is set.
	 */
	private boolean mExpanded;
	private FragmentManager mFragmentManager;
	private WebImageView mTitleBackground;
	private ListView mListItem;
	private TextView mListItemTitle;
	private TextView mDownIcon;
	private View mListItemTitleArea;

	public TitleBarView(Context context) {
		super(context);
	}

	public TitleBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TitleBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The context must be an Activity, since the fragment manager and the drawer layout are
		// taken from it.
		Activity activity = (Activity)getContext();
		mFragmentManager = activity.getFragmentManager();
		mDrawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		findViewById(R.id.back_stack_button).setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener() {
			public void onClick(View v) {
				// With an empty back stack the tap does nothing; a ListEditFragment whose
				// onBackPress returns true handles the tap itself and nothing is popped.
				if (mFragmentManager.getBackStackEntryCount() > 0) {
					Fragment fragment = mFragmentManager.findFragmentById(R.id.fragment_container);
					if (fragment instanceof ListEditFragment) {
						ListEditFragment current = (ListEditFragment)fragment;
						if (current.onBackPress()) {
							return;
						}
					}
					mFragmentManager.popBackStack();
				}
			}
		}
		));
		findViewById(R.id.drawer_button).setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment current = mFragmentManager.findFragmentById(R.id.fragment_container);
				AnalyticManager analyticManager = AnalyticManager.shared();
				// The analytics event is skipped when no shared manager exists or the container
				// holds no fragment; the drawer opens either way.
				if (null != analyticManager && null != current) {
					analyticManager.sendEventWithGA("Slide Menu From", "click", current.getClass().getSimpleName());
				}
				mDrawerLayout.openDrawer(Gravity.RIGHT);
			}
		}
		));

		mCustomButton = (TextView)findViewById(R.id.custom_button);
		mPlayListButton = (TextView)findViewById(R.id.title_play_list_button);
		mHomeButton = (TextView)findViewById(R.id.home_button);

		// On KitKat and newer the status bar height is added to the padding view, the background
		// image and this view's own height; this view's parent must be a FrameLayout for the cast
		// below to work.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			findViewById(R.id.status_bar_padding).getLayoutParams().height = getStatusBarHeight();
			findViewById(R.id.title_background).getLayoutParams().height += getStatusBarHeight();
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
			params.height += getStatusBarHeight();
			setLayoutParams(params);
		}

		mExpanded = false;

		// Read after the status bar adjustment, so the collapsed height includes it.
		mCollapsedHeight = getLayoutParams().height;

		mTitle = (TextView)findViewById(R.id.title);
		mCustomViewContainer = (ViewGroup)findViewById(R.id.custom_view_container);
		Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fontawesome-webfont.ttf");
		mDrawerButton = (TextView)findViewById(R.id.drawer_button);
		mDrawerButton.setTypeface(font);
		mBackStackButton = (TextView)findViewById(R.id.back_stack_button);
		mBackStackButton.setTypeface(font);
		mCustomButton.setTypeface(font);
		mPlayListButton.setTypeface(font);
		mHomeButton.setTypeface(font);

		// 表示/非表示ボタンのアニメーション
		setLayoutTransition(new LayoutTransition());

		mTitleBackground = (WebImageView)findViewById(R.id.title_background);
		mListItem = (ListView)findViewById(R.id.list_item);
		mListItemTitle = (TextView)findViewById(R.id.list_item_title);
		mListItemTitleArea = findViewById(R.id.list_item_title_area);

		mListItemTitleArea.setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips the expanded state, then animates the bar and refreshes every
				// button for the new state.
				if (mExpanded) {
					mExpanded = false;
				} else {
					mExpanded = true;
				}
				updateExpandList();
				updateButtons();
			}
		}
		));
		mDownIcon = (TextView)findViewById(R.id.down_icon);
		mDownIcon.setTypeface(font);
	}

	/**
	 * With custom buttons enabled, a fragment shown and the bar collapsed, the custom button is
	 * shown (a history glyph on MyDownloadFragment, the btn_title_mydownload drawable elsewhere)
	 * and the play list button hides only on ListEditFragment; PlayerFragment hides both. Home
	 * hides while expanded, with no fragment, or on the listed store, product, package, player,
	 * search and product list screens. With custom buttons disabled all three hide.
	 */
	private void updateShortcutButtons() {
		if (mCustomButtonEnabled) {
			Fragment current = mFragmentManager.findFragmentById(R.id.fragment_container);
			if(mExpanded || current == null || current instanceof PlayerFragment) {
				mCustomButton.setVisibility(View.INVISIBLE);
				mPlayListButton.setVisibility(View.INVISIBLE);
			}else{
				mCustomButton.setVisibility(View.VISIBLE);
				if(current instanceof MyDownloadFragment) {
					mCustomButton.setText(getResources().getString(R.string.font_icon_history));
					mCustomButton.setBackgroundResource(0);
				} else {
					mCustomButton.setText("");
					mCustomButton.setBackgroundResource(R.drawable.btn_title_mydownload);
				}
				if (current instanceof ListEditFragment) {
					mPlayListButton.setVisibility(View.INVISIBLE);
				} else {
					mPlayListButton.setVisibility(View.VISIBLE);
				}
			}

			// Homeボタン使わない画面
			if (mExpanded
				|| current == null
				|| current instanceof StoreFragment
				|| current instanceof ProductFragment
				|| current instanceof PackageFragment
				|| current instanceof PlayerFragment
				|| current instanceof SearchFragment
				|| current instanceof ProductListFragment) {
				mHomeButton.setVisibility(View.INVISIBLE);
			} else {
				mHomeButton.setVisibility(View.VISIBLE);
			}

		} else {
			mCustomButton.setVisibility(View.INVISIBLE);
			mPlayListButton.setVisibility(View.INVISIBLE);
			mHomeButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The back and drawer updates are posted and run later from the view's message queue, while
	 * the shortcut buttons change at once.
	 */
	private void updateButtons() {
		updateShortcutButtons();
		updateBackButton();
		updateDrawerButton();
	}

	/**
	 * One listener serves the custom, play list and home buttons, so it has to tell them apart by
	 * the clicked view.
	 */
	public void enableCustomButton(boolean enable, OnClickListener listener) {
		mCustomButtonEnabled = enable;
		mCustomButton.setOnClickListener(listener);
		mPlayListButton.setOnClickListener(listener);
		mHomeButton.setOnClickListener(listener);
		updateButtons();
	}

	public int getCollapsedHeight() {
		return mCollapsedHeight;
	}

	public boolean expanded() {
		return mExpanded;
	}

	public void closeExpandList() {
		if (mExpanded) {
			mExpanded = false;
			updateExpandList();
			updateButtons();
		}
	}

	/**
	 * Reads the platform's status_bar_height dimension in pixels and returns 0 if that resource
	 * cannot be found.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public void showBackButton() {
		if ((null != mBackStackButton) && (View.VISIBLE != mBackStackButton.getVisibility())) {
			mBackStackButton.setVisibility(View.VISIBLE);
		}
	}

	public void show() {
		setVisibility(View.VISIBLE);
		updateButtons();
	}

	public void hide() {
		setVisibility(View.INVISIBLE);
	}

	public void setTitle(String title) {
		mListItemTitleArea.setVisibility(View.INVISIBLE);
		mCustomViewContainer.setVisibility(View.INVISIBLE);
		mCustomViewContainer.removeAllViews();
		updateButtons();
		mTitle.setText(title);
		mTitle.setVisibility(View.VISIBLE);
	}

	public void setSpinnerTitle(BaseAdapter adapter, String backgroundURL, String title) {
		mTitle.setVisibility(View.INVISIBLE);
		mCustomViewContainer.setVisibility(View.INVISIBLE);
		mCustomViewContainer.removeAllViews();

		// A null URL clears the background image instead of loading one.
		if (null == backgroundURL) {
			mTitleBackground.setImageBitmap(null);
		} else {
			mTitleBackground.setImageURL(backgroundURL);
		}

		mListItem.setAdapter(adapter);
		updateButtons();
		mListItemTitle.setText(title);
		// An empty or null title hides only the down arrow; the title area itself still becomes
		// visible and clickable.
		if (TextUtils.isEmpty(title)) {
			mDownIcon.setVisibility(View.INVISIBLE);
		} else {
			mDownIcon.setVisibility(View.VISIBLE);
		}
		mListItemTitleArea.setVisibility(View.VISIBLE);
	}

	public void setCustomTitle(final View child) {
		mTitle.setVisibility(View.INVISIBLE);
		mListItemTitleArea.setVisibility(View.INVISIBLE);
		// The container update is posted, so the child is added after this call returns; a later
		// removeCustomTitle is posted behind it and runs after it.
		post(new Runnable() {
			public void run() {
				mCustomViewContainer.setVisibility(View.VISIBLE);
				mCustomViewContainer.removeAllViews();
				mCustomViewContainer.addView(child, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				postInvalidate();
			}
		});
	}

	public void removeCustomTitle(final View child) {
		post(new Runnable() {
			public void run() {
				 mCustomViewContainer.setVisibility(View.INVISIBLE);
				mCustomViewContainer.removeView(child);
				postInvalidate();
			}
		});
	}

	private void updateBackButton() {
		// mExpanded is copied now because the posted check runs later, when the flag may have
		// changed; the back stack count, by contrast, is read when the runnable runs.
		final boolean expand = mExpanded;
		post(new Runnable() {
			public void run() {
				View backButton = findViewById(R.id.back_stack_button);
				if (mFragmentManager.getBackStackEntryCount() > 0 && !expand) {
					backButton.setVisibility(View.VISIBLE);
				} else {
					backButton.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	private void updateDrawerButton() {
		final boolean expand = mExpanded;
		post(new Runnable() {
			public void run() {
				if (mDrawerLayout != null && mDrawerButton != null) {
					// Shown only while the right drawer is unlocked and the bar was collapsed at
					// call time; if no drawer layout was found on attach, the button is left as it
					// is.
					if (mDrawerLayout.getDrawerLockMode(Gravity.RIGHT) == DrawerLayout.LOCK_MODE_UNLOCKED && !expand) {
						mDrawerButton.setVisibility(View.VISIBLE);
					} else {
						mDrawerButton.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}

	public static final int HEIGHT_EXPAND_LAYOUT_DURATION = 300;

	private void updateExpandList() {
		if (mExpanded) {
			mTitleBackground.setVisibility(View.VISIBLE);
			// MATCH_PARENT is negative, so ResizeHeightAnimation replaces it with the display
			// height.
			ResizeHeightAnimation anim = new ResizeHeightAnimation(this, LayoutParams.MATCH_PARENT);
			anim.setDuration(HEIGHT_EXPAND_LAYOUT_DURATION);
			startAnimation(anim);
			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					// The text shadows are added only once the bar has finished growing and are
					// cleared when a collapse starts.
					mListItemTitle.setShadowLayer(3, 3, 3, 0x80000000);
					mDownIcon.setShadowLayer(3, -3, -3, 0x80000000);
				}

				public void onAnimationRepeat(Animation animation) {
				}
			});
			RotateAnimation rotateAnim = new RotateAnimation(0.0f, 180.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
			rotateAnim.setDuration(HEIGHT_EXPAND_LAYOUT_DURATION);
			rotateAnim.setFillEnabled(true);
			// Fill-after keeps the arrow turned 180 degrees when the rotation ends instead of
			// snapping back.
			rotateAnim.setFillAfter(true);
			mDownIcon.startAnimation(rotateAnim);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mListItemTitleArea.getLayoutParams();
			// While expanded, the title area sits on the bottom edge of the background image; the
			// collapse listener clears this rule by passing 0.
			params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.title_background);
			mListItemTitleArea.setLayoutParams(params);
		} else {
			ResizeHeightAnimation anim = new ResizeHeightAnimation(this, mCollapsedHeight);
			anim.setDuration(HEIGHT_EXPAND_LAYOUT_DURATION);
			startAnimation(anim);
			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					mListItemTitle.setShadowLayer(0, 0, 0, 0);
					mDownIcon.setShadowLayer(0, 0, 0, 0);
				}

				public void onAnimationEnd(Animation animation) {
					mTitleBackground.setVisibility(View.GONE);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mListItemTitleArea.getLayoutParams();
					params.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
					mListItemTitleArea.setLayoutParams(params);
				}

				public void onAnimationRepeat(Animation animation) {
				}
			});
			RotateAnimation rotateAnim = new RotateAnimation(180.0f, 0.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
			rotateAnim.setDuration(HEIGHT_EXPAND_LAYOUT_DURATION);
			rotateAnim.setFillEnabled(true);
			rotateAnim.setFillAfter(true);
			mDownIcon.startAnimation(rotateAnim);
		}
	}


	/**
	 * Animates a view's layout height from its height at construction to a target height.
	 */
	public class ResizeHeightAnimation extends Animation {
		private View mView;
		private int mHeight;
		private int mStartHeight;

		public ResizeHeightAnimation(View view, int height) {
			mView = view;
			mHeight = height;
			if (mHeight < 0) {
				mHeight = Utils.getDisplayHeight(view.getContext());
			}
			// The start height is taken when the animation is built, not when it starts, so it is
			// built right before startAnimation as updateExpandList does.
			mStartHeight = view.getHeight();
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Linear in interpolated time: going from 150 px to 1920 px, at 0.5 this gives 150 +
			// 885 = 1035 px.
			final int newHeight = mStartHeight + (int)((mHeight - mStartHeight) * interpolatedTime);
			mView.getLayoutParams().height = newHeight;
			mView.requestLayout();
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}

}
