/*
 * Gives every item in a RecyclerView the same offsets on all four sides, copied from the Rect
 * passed at construction.
 */
package com.milador.musicplayalong.common.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final Rect spaceRect;

    public SpaceItemDecoration(Rect rect) {
        this.spaceRect = rect;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(spaceRect);
    }
}
