/*
 * Adds a fixed gap between neighbouring list items: every item except the first gets the gap on
 * its leading side, left or top depending on scroll direction, so nothing comes before the first
 * item or after the last.
 */
package com.milador.musicplayalong.product;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves the given space (in pixels) between neighbouring items of a list.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The first item keeps its leading edge; every other item is set off from the one before.
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        // A null layout manager counts as vertical, so the gap then goes on top.
        if (layoutManager != null && layoutManager.canScrollHorizontally()) {
            outRect.set(space, 0, 0, 0);
        } else {
            outRect.set(0, space, 0, 0);
        }
    }
}
