/*
 * Adds vertical spacing around RecyclerView items. The first item gets the begin padding above it,
 * every other item gets the middle padding, and the last item also gets the end padding below it.
 * The paddings come either as pixel values or from dimension resources.
 */
package com.milador.musicplayalong.common.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.milador.musicplayalong.R;

public class MyProductItemDecoration extends RecyclerView.ItemDecoration {

    private int paddingBegin;
    private int paddingMiddle;
    private int paddingEnd;

    public MyProductItemDecoration(int paddingBegin, int paddingMiddle, int paddingEnd) {
        this.paddingBegin = paddingBegin;
        this.paddingMiddle = paddingMiddle;
        this.paddingEnd = paddingEnd;
    }

    public MyProductItemDecoration(Context context) {
        paddingBegin = context.getResources().getDimensionPixelSize(R.dimen.my_product_view_margin_begin);
        paddingMiddle =  context.getResources().getDimensionPixelSize(R.dimen.my_product_view_margin_middle);
        paddingEnd = context.getResources().getDimensionPixelSize(R.dimen.my_product_view_margin_end);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = paddingBegin;
        } else {
            outRect.top = paddingMiddle;
        }

        // A single-item list matches both checks, so that item gets the begin padding above and
        // the end padding below.
        if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
            outRect.bottom = paddingEnd;
        }
    }
}
