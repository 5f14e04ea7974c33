/*
 * Turns dp spacing into pixel offsets around each item of a list. The first item gets the leading
 * space and the last item gets the trailing space. Every inner gap is split in half between its
 * two neighbours.
 */
package com.milador.musicplayalong.common.widget;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Space (in dp) before the first item, between items and after the last item, along the list's
 * orientation.
 */
public class SpaceDividerDecoration extends RecyclerView.ItemDecoration {

    private final float begin;
    private final float middle;
    private final float end;

    public SpaceDividerDecoration(float begin, float middle, float end) {
        this.begin = begin;
        this.middle = middle;
        this.end = end;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        float density = parent.getResources().getDisplayMetrics().density;
        int position = parent.getChildAdapterPosition(view);
        int count = state.getItemCount();
        // Each inner gap is shared by two items, so each side takes half of it: with middle 8 and
        // density 2.625, 4 × 2.625 = 10.5, which is cut to 10 px. A one-item list gets begin and
        // end, and a view at NO_POSITION (-1) gets half gaps on both sides.
        int before = (int) ((position == 0 ? begin : middle / 2) * density);
        int after = (int) ((position == count - 1 ? end : middle / 2) * density);

        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        // Any other layout manager, grids included, gets top and bottom offsets.
        boolean horizontal = manager instanceof LinearLayoutManager
                && ((LinearLayoutManager) manager).getOrientation() == LinearLayoutManager.HORIZONTAL;
        if (horizontal) {
            outRect.set(before, 0, after, 0);
        } else {
            outRect.set(0, before, 0, after);
        }
    }
}
