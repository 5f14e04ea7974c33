/*
 * setProgress stores a clamped fraction and schedules a redraw; onDraw then paints the full grey
 * ring and the orange arc over it. Both are inset by half the stroke, so the stroke stays inside
 * the padding.
 */
package com.milador.musicplayalong.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise from the top by the playing progress, 0 to 1.
 */
public class CircleProgressView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A 3 dp stroke: at density 2 it is 6 pixels wide.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(Color.rgb(0xff, 0x8a, 0x00));
    }

    /**
     * Values outside 0..1 are clamped. Safe to call from any thread.
     */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        // postInvalidate schedules the redraw on the UI thread, so callers on other threads can
        // use it.
        postInvalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // A 6-pixel stroke is centred on the oval edge, so a 3-pixel inset keeps it fully inside
        // the view.
        float inset = trackPaint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(bounds, trackPaint);
        // -90 degrees is 12 o'clock and a positive sweep runs clockwise; progress 0.25 sweeps 90
        // degrees, ending at 3 o'clock.
        canvas.drawArc(bounds, -90, 360 * progress, false, progressPaint);
    }
}
