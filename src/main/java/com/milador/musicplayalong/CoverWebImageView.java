/*
 * The three constructors pass straight to WebImageView; only measuring differs.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A product cover: a web image kept square, as tall as it is wide.
 */
public class CoverWebImageView extends WebImageView {

    public CoverWebImageView(Context context) {
        super(context);
    }

    public CoverWebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoverWebImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // WebImageView measures first, then the height is replaced by the measured width. For
        // example, a width of 300 px gives a 300 x 300 view, whatever height the layout asked for.
        setMeasuredDimension(width, width);
    }
}
