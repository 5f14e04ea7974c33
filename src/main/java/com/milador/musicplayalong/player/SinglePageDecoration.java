/*
 * Gives every RecyclerView item the same padding on all four sides, sized from four shadow
 * drawables. It only sets offsets and draws nothing.
 */
package com.milador.musicplayalong.player;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.milador.musicplayalong.R;

class SinglePageDecoration extends RecyclerView.ItemDecoration {

    private Drawable leftShadow, rightEdgeShadow, topEdgeShadow, bottomEdgeShadow;
    private int offsetTop, offsetBottom, offsetLeft, offsetRight;


    SinglePageDecoration(Context context) {
        // Left and right both load the same drawable, so the side offsets are equal.
        leftShadow = ContextCompat.getDrawable(context, R.drawable.right_page_center_shadow);
        rightEdgeShadow = ContextCompat.getDrawable(context, R.drawable.right_page_center_shadow);
        topEdgeShadow = ContextCompat.getDrawable(context, R.drawable.page_top_shadow);
        bottomEdgeShadow = ContextCompat.getDrawable(context, R.drawable.page_bottom_shadow);

        // Sizes come from the drawables' intrinsic dimensions. A drawable with no intrinsic size
        // reports -1.
        offsetTop = topEdgeShadow.getIntrinsicHeight();
        offsetBottom = bottomEdgeShadow.getIntrinsicHeight();
        offsetLeft = leftShadow.getIntrinsicWidth();
        offsetRight = rightEdgeShadow.getIntrinsicWidth();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The same rect is applied to every item regardless of position. Neighbouring items
        // therefore sit apart by the sum of their facing offsets.
        outRect.set(offsetLeft, offsetTop, offsetRight, offsetBottom);
    }
}
