/*
 * Shows banners in a ViewPager, building one web-loaded, center-cropped image per banner and
 * forwarding taps to the store's action listener with the banner's link type and URL. Each page
 * view is tagged with its Banner. That Banner, not the view, is the page key, so destroyItem and
 * isViewFromObject find views through tag equality.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class BannerViewPagerAdapter extends PagerAdapter {
	private static final String TAG = "BannerViewPagerAdapter";
	private ViewPager mViewPager;
	private LayoutInflater mInflater;
	private Context mContext;
	private Banner[] mBannerArray;
	private StoreFragment.OnActionListener mActionListener;
	private Handler mHandler;
	
	
	public BannerViewPagerAdapter(Context context, ViewPager viewPager, Banner[] bannerArray, StoreFragment.OnActionListener actionListener) {
		mContext = context;
		mViewPager = viewPager;
		mBannerArray = bannerArray;
		mActionListener = actionListener;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mHandler = new Handler();
		viewPager.setAdapter(this);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {		
		WebImageView webImageView = new WebImageView(mContext);
		
		webImageView.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                   ViewGroup.LayoutParams.WRAP_CONTENT));  
		
		webImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		webImageView.setPadding(0, 0, 0, 0);
		webImageView.setImageURL(mBannerArray[position].getImage());
		webImageView.setTag(mBannerArray[position]);
		webImageView.setOnClickListener(mClickListener);
		container.addView(webImageView);
		// Returning the Banner makes it the key that the pager later passes to destroyItem and
		// isViewFromObject.
		return mBannerArray[position];
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {		
		View v = container.findViewWithTag(object);
		container.removeView(v);
	}

	@Override
	public int getCount() {		
		return mBannerArray.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Matches a view to its page by comparing the view's Banner tag with the key returned from
		// instantiateItem.
		return view.getTag().equals(object);
	}
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(final View v) {
			if( v.getTag() instanceof Banner ) {
				// The listener call is posted to the handler, so it runs after the click dispatch
				// returns, on the thread that created the adapter.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						Banner banner = (Banner)v.getTag();
						mActionListener.onBannerClick(banner.getLinkType(), banner.getLinkUrl());
					}
				});
			}
		}
	};
}
