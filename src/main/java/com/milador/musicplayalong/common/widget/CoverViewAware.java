/*
 * Wraps a CoverView for Universal Image Loader, which calls one of the two hooks below with the
 * loaded image; both pass the bitmap on to bindCoverBitmap.
 */
package com.milador.musicplayalong.common.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nostra13.universalimageloader.core.imageaware.ViewAware;

/**
 * Lets the image loader hand a loaded cover to a CoverView.
 */
public class CoverViewAware extends ViewAware {

    public CoverViewAware(CoverView view) {
        super(view);
    }

    @Override
    protected void setImageDrawableInto(Drawable drawable, View view) {
        // Drawables that are not bitmaps are ignored, so the cover keeps its current image.
        if (drawable instanceof BitmapDrawable) {
            ((CoverView) view).bindCoverBitmap(((BitmapDrawable) drawable).getBitmap());
        }
    }

    @Override
    protected void setImageBitmapInto(Bitmap bitmap, View view) {
        ((CoverView) view).bindCoverBitmap(bitmap);
    }
}
