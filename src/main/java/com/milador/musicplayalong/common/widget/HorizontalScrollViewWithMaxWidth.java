/*
 * Horizontal scroll view whose width can be capped by a maximum set through the android:maxWidth
 * attribute or setMaxWidth; WITHOUT_MAX_WIDTH_VALUE means no cap.
 */
package com.milador.musicplayalong.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.milador.musicplayalong.R;

public class HorizontalScrollViewWithMaxWidth extends HorizontalScrollView {
    public static int WITHOUT_MAX_WIDTH_VALUE = -1;
    private int maxWidth = WITHOUT_MAX_WIDTH_VALUE;

    public HorizontalScrollViewWithMaxWidth(Context context) {
        super(context);
    }

    public HorizontalScrollViewWithMaxWidth(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HorizontalScrollViewWithMaxWidth, 0, 0);
        try {
            // Reads the maximum width as a pixel size, using WITHOUT_MAX_WIDTH_VALUE when it is not
            // set.
            setMaxWidth(a.getDimensionPixelSize(R.styleable.HorizontalScrollViewWithMaxWidth_android_maxWidth, WITHOUT_MAX_WIDTH_VALUE));
        } finally {
            a.recycle();
        }
    }

    public HorizontalScrollViewWithMaxWidth(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // The offered width is clamped to maxWidth and passed on as an AT_MOST limit, and the
            // layout params' width is set to match. Example: an offered 1080 with maxWidth 600
            // gives AT_MOST 600 and a width of 600.
            int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
            if (maxWidth != WITHOUT_MAX_WIDTH_VALUE
                    && desiredWidth > maxWidth) {
                desiredWidth = maxWidth;
            }

            widthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.AT_MOST);
            getLayoutParams().width = desiredWidth;
        } catch (Exception e) {
            /**
             * just do nothing
             */
        } finally {
            // Runs whether or not the lines above threw, so the parent measure still happens; if
            // the failure comes from the layout params, the spec already rewritten above is used.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }
}
