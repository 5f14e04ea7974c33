/*
 * Extends HorizontalScrollView with one optional listener; each scroll change is passed on with
 * the view itself, so one listener can serve several scroll views and tell them apart.
 */
package com.milador.musicplayalong.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports its scroll changes to a listener.
 */
public class GartetorHorizontalScrollView extends HorizontalScrollView {

    public interface ScrollViewListener {
        void onScrollChanged(GartetorHorizontalScrollView scrollView, int x, int y, int oldX, int oldY);
    }

    private ScrollViewListener scrollViewListener;

    public GartetorHorizontalScrollView(Context context) {
        super(context);
    }

    public GartetorHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GartetorHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces any earlier listener; null stops the reporting.
     */
    public void setScrollViewListener(ScrollViewListener listener) {
        this.scrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // x and y are the new scroll offsets and oldX and oldY the previous ones, all in pixels.
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }
}
