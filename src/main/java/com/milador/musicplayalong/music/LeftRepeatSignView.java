/*
 * Draws, scaled to the view's size, a thick bar, a thin bar and two dots, all filled with one
 * shared paint.
 */
package com.milador.musicplayalong.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LeftRepeatSignView extends View {

    Paint paint = new Paint();
    public LeftRepeatSignView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public LeftRepeatSignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LeftRepeatSignView(Context context) {
        super(context);
        init();
    }
    private void init() {
        paint.setColor(0x900000ff);
        paint.setStrokeWidth(0);
        paint.setAntiAlias(true);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // Sizes are fractions of the canvas: the thick bar spans 0 to 30% of the width and the
        // thin bar 50% to 60%.
        canvas.drawRect(0, 0, canvas.getWidth()*3/10f, canvas.getHeight(), paint);
        canvas.drawRect(canvas.getWidth()*5/10f, 0, canvas.getWidth()*6/10f, canvas.getHeight(), paint);

        // The radius is the smaller of 15% of the width and 1/8 of the height. Dots centred 1/4 of
        // the height apart can therefore at most touch, and at 85% across they stay within the
        // width.
        float radius = Math.min(canvas.getWidth()*1.5f / 10, canvas.getHeight()/8f);
        canvas.drawCircle(canvas.getWidth()*8.5f / 10, canvas.getHeight()*3/8f, radius, paint);
        canvas.drawCircle(canvas.getWidth()*8.5f / 10, canvas.getHeight()*5/8f, radius, paint);
    }
}
