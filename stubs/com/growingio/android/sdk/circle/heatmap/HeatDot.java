/*
 * Stand-in for the GrowingIO SDK's HeatDot (not served by any registry): one heat-map item, its
 * count and the view that shows its tinted dot bitmap.
 */
package com.growingio.android.sdk.circle.heatmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class HeatDot {
    public int count;
    public ImageView view;

    public HeatDot(int count) {
        this.count = count;
    }

    public void setBitmap(Context context, Bitmap bitmap) {
        view = new ImageView(context);
        view.setImageBitmap(bitmap);
    }

    public boolean isVisible() {
        return view != null;
    }

    public void refresh() {
        view.invalidate();
    }
}
