/*
 * ViewPager whose swipe paging can be switched off at runtime. While mPagingEnabled is false, both
 * touch handlers return false without calling super, so the pager neither intercepts nor consumes
 * touches and its children still get them. Paging starts enabled.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MusicSheetViewPager extends ViewPager {
    private boolean mPagingEnabled = true;
    
    public MusicSheetViewPager(Context context) {
        super(context);
    }

    public MusicSheetViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return (mPagingEnabled ? super.onTouchEvent(event) : false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return (mPagingEnabled ? super.onInterceptTouchEvent(event) : false);
    }
    
    /**
     * Only touch handling is affected; page changes made from code still work.
     */
    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }
}
