/*
 * Insets every RecyclerView item by the intrinsic sizes of four edge-shadow drawables loaded once
 * in the constructor. Each page therefore gets room on all four sides for its shadows.
 */
package com.milador.musicplayalong.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.milador.musicplayalong.R;

class FitScreenWidthPageDecoration extends RecyclerView.ItemDecoration {

    private Drawable leftEdgeShadow;
    private Drawable rightEdgeShadow;
    private Drawable bottomEdgeShadow;
    private Drawable topEdgeShadow;

    private int offsetLeft;
    private int offsetRight;
    private int offsetTop;
    private int offsetBottom;

    FitScreenWidthPageDecoration(Context context) {
        leftEdgeShadow = ContextCompat.getDrawable(context, R.drawable.left_page_center_shadow);
        rightEdgeShadow = ContextCompat.getDrawable(context, R.drawable.right_page_center_shadow);
        topEdgeShadow = ContextCompat.getDrawable(context, R.drawable.page_top_shadow);
        bottomEdgeShadow = ContextCompat.getDrawable(context, R.drawable.page_bottom_shadow);

        // Top and bottom padding come from the drawables' heights, and left and right padding from
        // their widths. For example, a left shadow 12 px wide puts 12 px of space before each
        // item.
        offsetTop = topEdgeShadow.getIntrinsicHeight();
        offsetBottom = bottomEdgeShadow.getIntrinsicHeight();
        offsetLeft = leftEdgeShadow.getIntrinsicWidth();
        offsetRight = rightEdgeShadow.getIntrinsicWidth();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        FitScreenWidthLayoutManager layoutManager = (FitScreenWidthLayoutManager) parent.getLayoutManager();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The same four offsets are given to every item whatever its position, so all pages are
        // inset alike.
        outRect.set(offsetLeft, offsetTop, offsetRight, offsetBottom);
    }
}
