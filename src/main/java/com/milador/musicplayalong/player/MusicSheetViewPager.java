/*
 * Sheet pager whose swipe handling is gated. Touches reach ViewPager only after setup has given it
 * a controller and while paging is enabled; otherwise it neither intercepts nor consumes them.
 */
package com.milador.musicplayalong.player;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The older player's sheet pager: swiping turns pages unless paging is switched off, as while
 * notes are edited.
 */
public class MusicSheetViewPager extends ViewPager {
    private boolean pagingEnabled = true;
    private PlayController controller;

    public MusicSheetViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setup(PlayController controller) {
        this.controller = controller;
        // Calling setup again switches paging back on, even if it was turned off before.
        pagingEnabled = true;
    }

    void enablePaging(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here leaves the touch stream with the child views of the page.
        return pagingEnabled && controller != null && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && controller != null && super.onTouchEvent(ev);
    }
}
