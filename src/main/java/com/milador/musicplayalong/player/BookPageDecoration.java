/*
 * Reads the intrinsic sizes of four shadow drawables once, at construction, and hands them out as
 * insets by page parity. BookLayoutManager includes these insets when it measures and places each
 * half page, so the shadows take space inside each half of the spread.
 */
package com.milador.musicplayalong.player;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.milador.musicplayalong.R;

/**
 * Insets for the two-page spread of the landscape mode: a left page (even position) leaves room
 * for the centre shadow on its right, a right page on its left; both get the top and bottom
 * shadows.
 */
class BookPageDecoration extends RecyclerView.ItemDecoration {
    private int offsetTop, offsetBottom, offsetCenterLeft, offsetCenterRight;

    BookPageDecoration(Context context) {
        Drawable leftCenterShadow = ContextCompat.getDrawable(context, R.drawable.left_page_center_shadow);
        Drawable rightCenterShadow = ContextCompat.getDrawable(context, R.drawable.right_page_center_shadow);
        Drawable topShadow = ContextCompat.getDrawable(context, R.drawable.page_top_shadow);
        Drawable bottomShadow = ContextCompat.getDrawable(context, R.drawable.page_bottom_shadow);

        offsetTop = topShadow.getIntrinsicHeight();
        offsetBottom = bottomShadow.getIntrinsicHeight();
        offsetCenterLeft = leftCenterShadow.getIntrinsicWidth();
        offsetCenterRight = rightCenterShadow.getIntrinsicWidth();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Parity must match BookLayoutManager's even-left layout; a view without a position (-1)
        // gives -1 % 2 == -1 in Java and takes the right-page insets.
        int position = parent.getChildAdapterPosition(view);
        if (position % 2 == 0) {
            outRect.set(0, offsetTop, offsetCenterLeft, offsetBottom);
        } else {
            outRect.set(offsetCenterRight, offsetTop, 0, offsetBottom);
        }
    }
}
