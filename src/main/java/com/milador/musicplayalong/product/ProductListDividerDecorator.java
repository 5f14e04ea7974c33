/*
 * Item decoration that reserves space for a product grid's dividers and draws them. getItemOffsets
 * and onDraw share isLastColumn, so the right gap is reserved exactly where a vertical divider is
 * drawn. Either drawable may be null, which turns that divider off. Outside a GridLayoutManager
 * every item counts as the last column, so only horizontal dividers appear.
 */
package com.milador.musicplayalong.product;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Grid dividers for product lists: the horizontal drawable is drawn under every item and the
 * vertical drawable on the right of every item that is not in the last column.
 */
public class ProductListDividerDecorator extends RecyclerView.ItemDecoration {
    private final Drawable horizontalDivider;
    private final Drawable verticalDivider;

    public ProductListDividerDecorator(Drawable horizontalDivider, Drawable verticalDivider) {
        this.horizontalDivider = horizontalDivider;
        this.verticalDivider = verticalDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int bottom = horizontalDivider != null ? horizontalDivider.getIntrinsicHeight() : 0;
        // A drawable without an intrinsic size reports -1, which the clamps below turn into 0.
        int right = verticalDivider != null && !isLastColumn(view, parent) ? verticalDivider.getIntrinsicWidth() : 0;
        outRect.set(0, 0, Math.max(right, 0), Math.max(bottom, 0));
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (horizontalDivider != null) {
                // Each divider starts after the item's margin, inside the gap from getItemOffsets;
                // the bounds are set again for every child because one drawable serves them all.
                int top = child.getBottom() + params.bottomMargin;
                horizontalDivider.setBounds(child.getLeft(), top, child.getRight(), top + horizontalDivider.getIntrinsicHeight());
                horizontalDivider.draw(c);
            }
            if (verticalDivider != null && !isLastColumn(child, parent)) {
                // The vertical divider spans only the child's height, so it stops where the
                // horizontal divider below begins.
                int left = child.getRight() + params.rightMargin;
                verticalDivider.setBounds(left, child.getTop(), left + verticalDivider.getIntrinsicWidth(), child.getBottom());
                verticalDivider.draw(c);
            }
        }
    }

    private boolean isLastColumn(View view, RecyclerView parent) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (!(layoutManager instanceof GridLayoutManager)) {
            return true;
        }
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        // E.g. with 3 spans, an item at span index 2 of size 1 gives 3 >= 3 and is in the last
        // column; one at index 0 of size 2 gives 2 and is not.
        return params.getSpanIndex() + params.getSpanSize() >= spanCount;
    }
}
