package com.milador.musicplayalong;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Cancels the pager's horizontal slide for pages within one width of center, so they stay in
 * place. For example, position 0.5 on a 400 px page gives translationX -200, offsetting the
 * pager's 200 px shift.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
	private static final String	TAG = "DepthPageTransformer";
	
	private boolean	mTurnPageEnabled = false;
	
	public	void	enableTurnPage(boolean enabled) {
		mTurnPageEnabled = enabled;
	}
	
	@Override
	public	void	transformPage(View view, float position) {
		int pageWidth = view.getWidth();

		if (position < -1) { // [-Infinity,-1)
			// This page is way off-screen to the left.
			view.setTranslationX(0);
		} else if (position <= 0) { // [-1,0]
			// Counteract the default slide transition when moving to the left page
			if(position==-1) {
				// At exactly -1 the page gets no offset.
				view.setTranslationX(0);
			} else {
				view.setTranslationX(pageWidth * -position);
			}
		} else if (position <= 1) { // (0,1]
			// Counteract the default slide transition when moving to the right page
			view.setTranslationX(pageWidth * -position);
		} else { // (1,+Infinity]
			// This page is way off-screen to the right.
			view.setTranslationX(0);
		}
	}
}
