/*
 * RecyclerView calls getItemOffsets for each item to learn the extra space around it, and only the
 * left and right sides are set.
 */
package com.milador.musicplayalong;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing of a horizontal list: begin before the first item, middle between two items and end
 * after the last.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final int mBegin;
    private final int mMiddle;
    private final int mEnd;

    public DividerItemDecoration(int begin, int middle, int end) {
        mBegin = begin;
        mMiddle = middle;
        mEnd = end;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int count = state.getItemCount();
        // For example, with (16, 8, 16) and three items: item 0 gets left 16, items 1 and 2 get
        // left 8, and item 2 also gets right 16. A single item gets both begin and end.
        outRect.left = position == 0 ? mBegin : mMiddle;
        outRect.right = position == count - 1 ? mEnd : 0;
    }
}
