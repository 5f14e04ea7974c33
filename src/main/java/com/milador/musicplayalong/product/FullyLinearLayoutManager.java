/*
 * Replaces measuring so that the size follows the items. onMeasure takes each adapter position
 * through measureScrapChild, which measures the view, stores its size plus margins in the shared
 * measuredDimension pair and recycles it. onMeasure then sums those sizes along the orientation
 * and keeps the largest across it. The pair holds valid values only right after a call that
 * returned true.
 */
package com.milador.musicplayalong.product;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * LinearLayoutManager that measures every item, so a RecyclerView placed inside a scrolling parent
 * (where it is measured without a bound) takes the full size of its content instead of collapsing.
 */
public class FullyLinearLayoutManager extends LinearLayoutManager {

    /**
     * Scratch output of measureScrapChild: index 0 is the width and index 1 the height, margins
     * included; it is reused for every item.
     */
    private final int[] measuredDimension = new int[2];

    public FullyLinearLayoutManager(Context context) {
        super(context);
    }

    public FullyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);

        int width = 0;
        int height = 0;
        // A zero-size UNSPECIFIED spec lets each item take its wrap size along the list.
        final int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < state.getItemCount(); i++) {
            // Items keep the parent's bound across the list and are unbounded along it.
            boolean measured = getOrientation() == HORIZONTAL
                    ? measureScrapChild(recycler, i, unspecified, heightSpec)
                    : measureScrapChild(recycler, i, widthSpec, unspecified);
            // A position whose view cannot be obtained is skipped and adds nothing to the size.
            if (!measured) {
                continue;
            }
            if (getOrientation() == HORIZONTAL) {
                width += measuredDimension[0];
                height = Math.max(height, measuredDimension[1]);
            } else {
                // E.g. in a vertical list, items 40, 60 and 50 high and 100, 120 and 90 wide give
                // a height of 150 and a width of 120 before padding.
                height += measuredDimension[1];
                width = Math.max(width, measuredDimension[0]);
            }
        }
        // Padding is added once for the whole list, not per item.
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();

        // An EXACTLY bound from the parent replaces the content size; AT_MOST and UNSPECIFIED keep
        // the summed content size.
        if (widthMode == View.MeasureSpec.EXACTLY) {
            width = widthSize;
        }
        if (heightMode == View.MeasureSpec.EXACTLY) {
            height = heightSize;
        }
        setMeasuredDimension(width, height);
    }

    private boolean measureScrapChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec) {
        View view;
        try {
            view = recycler.getViewForPosition(position);
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
        RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
        // getChildMeasureSpec resolves the item's own layout width or height against the given
        // spec, less this manager's padding.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                getPaddingLeft() + getPaddingRight(), p.width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                getPaddingTop() + getPaddingBottom(), p.height);
        view.measure(childWidthSpec, childHeightSpec);
        measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
        measuredDimension[1] = view.getMeasuredHeight() + p.topMargin + p.bottomMargin;
        // The measured view goes back to the recycler, so the layout pass that follows can use it
        // again.
        recycler.recycleView(view);
        return true;
    }
}
