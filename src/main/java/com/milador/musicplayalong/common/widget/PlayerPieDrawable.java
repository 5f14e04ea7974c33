/*
 * A Drawable that draws a play icon, or a stop icon while playing, scaled to fill its bounds. Both
 * bitmaps are static: they are decoded once, from the resources of the first context, and shared
 * by every instance. setPlaying redraws only when the state actually changes.
 */
package com.milador.musicplayalong.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.milador.musicplayalong.R;

public class PlayerPieDrawable extends Drawable {

    private static Bitmap IC_PLAY;
    private static Bitmap IC_STOP;
    private boolean isPlaying;
    private RectF mBoundsF;

    PlayerPieDrawable(Context context) {

        if (IC_PLAY == null) {
            IC_PLAY = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_sheet_play);
        }

        if (IC_STOP == null) {
            IC_STOP = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_sheet_stop);
        }

        isPlaying = false;
    }

    /**
     * Alpha and colour filter requests are ignored, so the icons always draw as decoded.
     */
    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        if (isPlaying == playing) return;
        this.isPlaying = playing;
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (isPlaying) {
            // A null source rectangle draws the whole bitmap into mBoundsF, which is set only in
            // onBoundsChange; bounds must therefore be set before the first draw.
            canvas.drawBitmap(IC_STOP, null, mBoundsF, null);
        } else {
            canvas.drawBitmap(IC_PLAY, null, mBoundsF, null);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Converted once per bounds change so that each draw can reuse it.
        mBoundsF = new RectF(bounds);
    }
}
