/*
 * Draws a translucent red repeat-end mark that mirrors the begin line: two dots, a thin bar, then
 * a thick bar ending exactly one line width to the right of x. Nothing is drawn until
 * updatePosition sets the layout.
 */
package com.milador.musicplayalong.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.milador.musicplayalong.R;

class SheetReplayEndLine {
    private Paint paint = new Paint();
    private RectF thickLine;
    private RectF thinLine;
    private PointF upColon;
    private PointF downColon;
    private float colonRadius;
    private int lineWidth;

    SheetReplayEndLine(Context context) {
        this.paint.setColor(0x90FF0000);
        this.paint.setStrokeWidth(0);
        this.paint.setAntiAlias(true);

        this.lineWidth = context.getResources().getDimensionPixelSize(R.dimen.player_repeat_line_width);
    }

    void updatePosition(float x, float y, float h) {
        // With lineWidth 20 and h 80: the thin bar spans x+8 to x+10, the thick bar x+14 to x+20,
        // and the dots sit at x+3 with y+30 and y+50, radius 3.
        thickLine = new RectF(x + lineWidth * 7.f / 10, y, x + lineWidth, y + h);
        thinLine = new RectF(x + lineWidth * 4.f / 10, y, x + lineWidth * 5.f / 10, y + h);
        upColon = new PointF(x + lineWidth * 1.5f / 10, y + h * 3.f / 8.f);
        downColon = new PointF(x + lineWidth * 1.5f / 10, y + h * 5.f / 8.f);
        // The radius is capped at an eighth of the height, so dots centered at 3/8 and 5/8 of h
        // stay within the bar's height.
        colonRadius = Math.min(lineWidth * 1.5f / 10, h / 8.f);
    }

    void draw(Canvas canvas) {
        if(thickLine == null || thickLine.isEmpty()) return;

        canvas.drawRect(thickLine, paint);
        canvas.drawRect(thinLine, paint);

        canvas.drawCircle(upColon.x, upColon.y, colonRadius, paint);
        canvas.drawCircle(downColon.x, downColon.y, colonRadius, paint);
    }
}
