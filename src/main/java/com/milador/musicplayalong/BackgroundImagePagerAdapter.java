/*
 * Fills a ViewPager with full-size background pages, one per drawable in the image array, and
 * slides the current page's image horizontally in a loop. The constructor attaches the adapter to
 * the pager. Each page view is tagged with its position, so the current page can be found again
 * through findViewWithTag. updateAnimation and stopAnimation share one animator, and each of them
 * replaces or clears that animator's listener.
 */
package com.milador.musicplayalong;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class BackgroundImagePagerAdapter extends PagerAdapter {
	private static final String TAG = "ImagePagerAdapter";
	
	private int[] mImages = new int[] {
			R.drawable.bg_login1,
	        R.drawable.bg_login2, 
	        R.drawable.bg_login3,
	        R.drawable.bg_login4,
	};
	
	private int[] mTitles = new int[] { 
			R.string.login_title_1,
			R.string.login_title_2, 
			R.string.login_title_3, 
			R.string.login_title_4,
			R.string.login_title_4,
	};

	private int[] mMessage = new int[] { 
			R.string.login_message_1,
			R.string.login_message_2,                                     
			R.string.login_message_3,
			R.string.login_message_4,
			R.string.login_message_5,
	};

	private ViewPager mViewPager;
	private LayoutInflater mInflater;
	private Context mContext;
	private View mIndicator;
	
	/**
	 * Runs from 0 to 100 over 5000 ms; updateAnimation sets it to repeat forever in reverse, so
	 * the image moves up to 100 units right and then back.
	 */
	ValueAnimator mAnim =  ValueAnimator.ofInt(0, 100).setDuration(5000);
	
	public BackgroundImagePagerAdapter(Context context, ViewPager viewPager, View indicator) {
		mContext = context;
		mViewPager = viewPager;
		mIndicator = indicator;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		viewPager.setAdapter(this);
	}
	
	public ImageView getCurrentBackgroundImage() {
		// Relies on instantiateItem tagging each page with its Integer position; getCurrentItem
		// autoboxes to an Integer equal to that tag, so this finds the current page among those
		// the pager holds.
		View v = mViewPager.findViewWithTag(mViewPager.getCurrentItem());
		return (ImageView)v.findViewById(R.id.image);
	}
	
	public void updateAnimation(final Matrix matrix) {
		View v = mViewPager.findViewWithTag(mViewPager.getCurrentItem());
		final ImageView background = (ImageView)v.findViewById(R.id.image);
		
		// Clearing old listeners first leaves only one listener, so the image of an earlier page
		// stops moving when this is called for a new page.
		mAnim.removeAllUpdateListeners();
		
		mAnim.setRepeatCount(ValueAnimator.INFINITE);
		mAnim.setRepeatMode(ValueAnimator.REVERSE);
		
		mAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		    @Override
		    public void onAnimationUpdate(ValueAnimator animation) {
		    	int progress = (Integer) animation.getAnimatedValue();
		    	
		    	// The base matrix is copied on every frame so offsets do not pile up: at progress
		    	// 40 the image sits 40 units right of the base position, not 40 past the previous
		    	// frame.
		    	Matrix m = new Matrix(matrix);
		    	m.postTranslate(progress, 0f);
		    	
		    	background.setScaleType(ImageView.ScaleType.MATRIX);
		    	background.setImageMatrix(m);
		    }
		});
		
		// If the animator is already running it keeps its current phase, and only the listener
		// changes.
		if( !mAnim.isRunning() )
			mAnim.start();		
	}
	
	public void stopAnimation() {
		mAnim.removeAllUpdateListeners();
		
		if( mAnim.isRunning() )
			mAnim.end();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View child = mInflater.inflate(R.layout.login_background_image, null);
		ImageView image = (ImageView)child.findViewById(R.id.image);
		container.addView(child, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		image.setImageResource(mImages[position]);
		
		child.setTag(position);
		
		// The view itself is the page key, which is why isViewFromObject compares by identity.
		return child;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}

	@Override
	public int getCount() {
		return mImages.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
