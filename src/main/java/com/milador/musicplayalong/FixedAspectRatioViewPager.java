/*
 * Measures a ViewPager so that its width-to-height ratio follows two integers taken from layout
 * attributes, with 4:3 as the default. onMeasure turns the parent's constraints into one exact
 * width and height. It then passes both to ViewPager's own measurement as EXACTLY specs, so the
 * pages are laid out inside that box.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A {@link android.support.v4.view.ViewPager} that maintains an aspect ratio.
 * This can measure either based on width or height, and then resize in the
 * other axis based on the given aspect ratio.
 */
public class FixedAspectRatioViewPager extends ViewPager {

    private int mAspectRatioWidth;
    private int mAspectRatioHeight;

    public FixedAspectRatioViewPager(Context context) {
        super(context);
        init(context, null);
    }

    public FixedAspectRatioViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Reads the ratio from the FixedAspectRatioFrameLayout styleable. When attrs is null, as in
     * the one-argument constructor, both defaults apply. The TypedArray is recycled once it has
     * been read.
     */
    private void init(Context context, AttributeSet attrs) {
        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.FixedAspectRatioFrameLayout);
        mAspectRatioWidth = typedArray.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectRatioWidth, 4);
        mAspectRatioHeight = typedArray.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectRatioHeight, 3);

        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width, height;

        final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        // UNSPECIFIED means there is no bound, so MAX_VALUE stops this axis from ever being the
        // smaller limit below.
        if (widthMode == View.MeasureSpec.UNSPECIFIED) {
            width = Integer.MAX_VALUE;
        } else {
            width = View.MeasureSpec.getSize(widthMeasureSpec);
        }

        final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == View.MeasureSpec.UNSPECIFIED) {
            height = Integer.MAX_VALUE;
        } else {
            height = View.MeasureSpec.getSize(heightMeasureSpec);
        }

        final double aspectRatio = (double) mAspectRatioWidth / mAspectRatioHeight;

        int finalWidth, finalHeight;
        // When both axes are exact, the parent's sizes win and the ratio is ignored. When one axis
        // is exact, it is the reference but can shrink to fit the other bound. For example, 4:3
        // with width EXACTLY 400 and height AT_MOST 200 gives height min(200, 300) = 200 and width
        // 266.
        if (heightMode == View.MeasureSpec.EXACTLY && widthMode == View.MeasureSpec.EXACTLY) {
            finalWidth = width;
            finalHeight = height;
        } else if (heightMode == View.MeasureSpec.EXACTLY) {
            finalWidth = (int) Math.min(width, height * aspectRatio);
            finalHeight = (int) (finalWidth / aspectRatio);
        } else if (widthMode == View.MeasureSpec.EXACTLY) {
            finalHeight = (int) Math.min(height, width / aspectRatio);
            finalWidth = (int) (finalHeight * aspectRatio);
        } else {
            // When neither axis is exact, the code fits the largest box with the ratio inside both
            // bounds. For example, 4:3 in 600x300: 300*4/3 = 400 < 600, so height is 300 and width
            // is 400.
            if (width > height * aspectRatio) {
                finalHeight = height;
                finalWidth = (int) (finalHeight * aspectRatio);
            } else {
                finalWidth = width;
                finalHeight = (int) (finalWidth / aspectRatio);
            }
        }

        super.onMeasure(
                View.MeasureSpec.makeMeasureSpec(finalWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(finalHeight, View.MeasureSpec.EXACTLY));
    }
}
