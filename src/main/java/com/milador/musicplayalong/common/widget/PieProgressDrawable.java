/*
 * Draws a progress pie with one Paint switched between stroke and fill: onBoundsChange works out
 * the two rectangles, a level change triggers a redraw, and draw paints the ring and then the pie.
 * setBorderWidth must come before the bounds are set, because the insets are computed only in
 * onBoundsChange.
 */
package com.milador.musicplayalong.common.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;

/**
 * A circle outline with a filled pie inside, clockwise from 12 o'clock. The level is the
 * percentage shown (0 to 100).
 */
public class PieProgressDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF boundsF = new RectF();
    private final RectF innerBoundsF = new RectF();
    private float borderWidth;

    public PieProgressDrawable() {
    }

    /**
     * Border width in pixels.
     */
    public void setBorderWidth(float width) {
        borderWidth = width;
        paint.setStrokeWidth(width);
    }

    /**
     * Border width in dp, converted with the given metrics.
     */
    public void setBorderWidth(int widthDp, DisplayMetrics metrics) {
        setBorderWidth(widthDp * metrics.density);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        boundsF.set(bounds);
        // The stroke is centred on the oval, so insetting by half the width keeps it inside the
        // bounds: with a 4 px border the ring covers 0 to 4 px from the edge.
        boundsF.inset(borderWidth / 2, borderWidth / 2);
        innerBoundsF.set(bounds);
        // The pie starts two widths in, leaving a gap one border wide between ring and pie: 8 px
        // in for a 4 px border.
        innerBoundsF.inset(borderWidth * 2, borderWidth * 2);
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawOval(boundsF, paint);
        // Level 25 sweeps 90 degrees and 50 sweeps 180; Drawable levels go up to 10000, so
        // anything over 100 is held at a full circle.
        float sweep = Math.min(360f, 360f * getLevel() / 100f);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawArc(innerBoundsF, -90f, sweep, true, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
