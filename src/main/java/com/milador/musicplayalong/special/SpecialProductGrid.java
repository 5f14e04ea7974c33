/*
 * Lays out product cards in a fixed-column grid whose cells all share one width and one row
 * height. init reads column count, row height and an optional row cap from standard attributes,
 * and onMeasure sizes children to the cell width and the grid to its row count times the tallest
 * child. onLayout then divides the actual height evenly among the visible rows and places children
 * left to right, top to bottom, inset by their margins. updateProduct and updateProductDownloading
 * forward data to every child ProductView whose product ID matches.
 */
package com.milador.musicplayalong.special;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.widget.ProductView;

public class SpecialProductGrid extends ViewGroup{

    /**
     * Used as the divisor for cell width in both measure and layout, defaulting to 2 when the
     * attribute is absent.
     */
    private int columns = 2;
    /**
     * Zero means children are measured with an unspecified height; any other value measures them
     * at exactly this height.
     */
    private float rowHeight;
    /**
     * Defaults to -1, and any value of 0 or less means no cap on the number of rows measured and
     * laid out.
     */
    private int rowCount;

    public SpecialProductGrid(Context context) {
        super(context);
        init(context, null);
    }

    public SpecialProductGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SpecialProductGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Casts every child to ProductView and compares product IDs, so each child must be a
     * ProductView with a bound product.
     */
    public void updateProduct(ProductV3 p) {
        for (int i = 0; i < getChildCount(); i++) {
            ProductView v = (ProductView)getChildAt(i);
            if (v.getProduct().getProductId().equals(p.getProductId())) v.updateProduct(p);
        }
    }

    public void updateProductDownloading(String id, long downloaded, long total) {
        for (int i = 0; i < getChildCount(); i++) {
            ProductView v = (ProductView)getChildAt(i);
            if (v.getProduct().getProductId().equals(id)) {
                v.updateProductDownloading(id, downloaded, total);
            }
        }
    }

    // reads android:columnCount, android:rowHeight and android:rowCount
    private void init(Context context, AttributeSet attrs) {
        // Each lookup passes a one-attribute array, so index 0 always refers to the attribute just
        // requested.
        columns = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.columnCount }).getInt(0, 2);
        rowHeight = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.rowHeight }).getDimension(0, 0);
        rowCount = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.rowCount }).getInt(0, -1);

        // Turning off both clipping flags lets children draw into the padding and outside their
        // own cells.
        setClipToPadding(false);
        setClipChildren(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int count = getChildCount();
        // For example, a width of 720 with padding 20 and 20 and 2 columns gives cells of 340.
        int width = (widthSize - getPaddingLeft() - getPaddingRight()) / columns;
        int height = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED);
        if (rowHeight != 0) height = MeasureSpec.makeMeasureSpec((int)rowHeight, MeasureSpec.EXACTLY);

        int childHeight = 0;
        int minMarginLeft = 0;
        int minMarginRight = 0;
        int minMarginTop = 0;
        int minMarginBottom = 0;

        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);

            int marginLeft = 0, marginRight = 0, marginTop = 0, marginBottom = 0;
            if (v.getLayoutParams() instanceof MarginLayoutParams) {
                MarginLayoutParams params = (MarginLayoutParams)v.getLayoutParams();
                marginLeft = params.leftMargin;
                marginRight = params.rightMargin;
                marginTop = params.topMargin;
                marginBottom = params.bottomMargin;
            }

            v.measure(MeasureSpec.makeMeasureSpec(width - marginLeft - marginRight, MeasureSpec.EXACTLY), height);
            // The tallest child plus its vertical margins becomes the height of every row.
            childHeight = Math.max(childHeight, v.getMeasuredHeight() + marginTop + marginBottom);
            minMarginLeft = Math.min(minMarginLeft, marginLeft);
            minMarginRight = Math.min(minMarginRight, marginRight);
            minMarginTop = Math.min(minMarginTop, marginTop);
            minMarginBottom = Math.min(minMarginBottom, marginBottom);
        }

        // For example, 5 children in 2 columns need 3 rows; with rowCount 2, only 2 rows times
        // childHeight plus padding are measured.
        int rows = (int)Math.ceil(((float) count) / columns);
        int computedHeight = getPaddingTop() + getPaddingBottom() + (rowCount > 0 ? Math.min(rows, rowCount) : rows) * childHeight;
        // An exact parent height wins outright, and an at-most height only caps the computed
        // value.
        if (heightMode == MeasureSpec.EXACTLY) computedHeight = heightSize;
        else if (heightMode == MeasureSpec.AT_MOST) computedHeight = Math.min(computedHeight, heightSize);

        setMeasuredDimension(widthSize, computedHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = getChildCount();
        // Layout derives the row height from the actual height split across visible rows, not from
        // the measured childHeight, so children fill an exactly sized grid evenly.
        int width = (getWidth() - getPaddingLeft() - getPaddingRight()) / columns;
        int height = 0;

        int rows = (int)Math.ceil(((float) count) / columns);
        if (rowCount > 0) rows = Math.min(rows, rowCount);
        // With no children rows is 0 and height stays 0, which avoids dividing by zero.
        if (rows != 0) height = (getHeight() - getPaddingTop() - getPaddingBottom()) / rows;

        int column = 0;
        int row = 0;

        // Children beyond the rowCount cap are still placed, in rows that start below the grid's
        // height.
        for (int i = 0; i < count; i++) {
            int marginLeft = 0, marginRight = 0, marginTop = 0, marginBottom = 0;
            if (getChildAt(i).getLayoutParams() instanceof MarginLayoutParams) {
                MarginLayoutParams params = (MarginLayoutParams)getChildAt(i).getLayoutParams();
                marginLeft = params.leftMargin;
                marginRight = params.rightMargin;
                marginTop = params.topMargin;
                marginBottom = params.bottomMargin;
            }

            View v = getChildAt(i);
            // For example, column 1, cell width 340, left padding 20 and left margin 8 give l = 20
            // + 340 + 8 = 368.
            int l = getPaddingLeft() + width * column + marginLeft;
            int t = getPaddingTop() + height * row + marginTop;
            int r = getPaddingLeft() + width * column + width - marginRight;
            int b = getPaddingTop() + height * row + height - marginBottom;
            v.layout(l, t, r, b);

            column++;
            if (column == columns) {
                column = 0;
                row++;
            }
        }
    }

    /**
     * Returning MarginLayoutParams lets XML margins reach the instanceof checks in onMeasure and
     * onLayout.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }
}
