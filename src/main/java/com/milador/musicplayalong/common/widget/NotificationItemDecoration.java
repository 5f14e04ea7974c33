/*
 * Adds a divider under each list item except the last, in two steps: getItemOffsets reserves the
 * space below the item and onDraw paints the line into it.
 */
package com.milador.musicplayalong.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.milador.musicplayalong.R;

/**
 * A 1 dp line under every message but the last.
 */
public class NotificationItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int height;

    public NotificationItemDecoration(Context context) {
        paint.setColor(ContextCompat.getColor(context, R.color.notification_divider));
        // The density cut to a whole pixel, never below 1: density 2.75 gives 2 px and density
        // 0.75 gives 1 px.
        height = Math.max(1, (int) context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) < state.getItemCount() - 1) {
            outRect.set(0, 0, 0, height);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The same test as in getItemOffsets, so a line is drawn only where space was
            // reserved; it spans the list's width inside its left and right padding.
            if (parent.getChildAdapterPosition(child) < state.getItemCount() - 1) {
                int top = child.getBottom();
                c.drawRect(left, top, right, top + height, paint);
            }
        }
    }
}
