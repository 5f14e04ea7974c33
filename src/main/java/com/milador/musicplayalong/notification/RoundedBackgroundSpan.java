/*
 * Draws a run of text as a smaller bold label on a filled, outlined rounded box. getSize and draw
 * both shrink the paint's text size to 60% and set bold, so the width reserved for the span
 * matches the box that is drawn. The colors, corner radius and stroke width are read from
 * resources once, in the constructor.
 */
package com.milador.musicplayalong.notification;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.style.ReplacementSpan;

import com.milador.musicplayalong.R;

public class RoundedBackgroundSpan extends ReplacementSpan {

    private int backgroundColor = 0;
    private int textColor = 0;
    /**
     * Outlines the filled box, in the text color.
     */
    private Paint strokePaint;
    private int cornerRadius = 8;

    public RoundedBackgroundSpan(Context context) {
        super();
        cornerRadius = context.getResources().getDimensionPixelOffset(R.dimen.aja_button_radius);
        backgroundColor = ContextCompat.getColor(context, R.color.e1);
        textColor = ContextCompat.getColor(context, R.color.w1);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.aja_button_stroke_width));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(textColor);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // Example: a 20px paint becomes 12px, the same scaling getSize applied when it reserved
        // the width.
        paint.setTextSize(paint.getTextSize() * 0.6f);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        float width = measureText(paint, text, start, end);
        // The box is as tall as the whole line, from top to bottom, and as wide as the scaled
        // text.
        RectF rect = new RectF(x, top, x + width, bottom);
        // 画背景
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, strokePaint);
        // 画文字
        paint.setColor(textColor);
        // The baseline blends the line's baseline with its height. With top 0, bottom 50 and y 40
        // it is 40*0.6 + 50*0.2 = 34.
        canvas.drawText(text, start, end, x, y * 0.6f + (bottom - top) * 0.4f / 2, paint);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        paint.setTextSize(paint.getTextSize() * 0.6f);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        return Math.round(paint.measureText(text, start, end));
    }

    private float measureText(Paint paint, CharSequence text, int start, int end) {
        return paint.measureText(text, start, end);
    }
}
