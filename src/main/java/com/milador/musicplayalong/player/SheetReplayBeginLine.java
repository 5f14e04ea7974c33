/*
 * Draws a translucent blue repeat-start mark: a thick bar, a thin bar and two dots, laid out
 * within one line width of the given x. updatePosition must run before draw; until then draw does
 * nothing.
 */
package com.milador.musicplayalong.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.milador.musicplayalong.R;

class SheetReplayBeginLine {
    private Paint paint = new Paint();
    private RectF thickLine;
    private RectF thinLine;
    private PointF upColon;
    private PointF downColon;
    private float colonRadius;
    private int lineWidth;

    SheetReplayBeginLine(Context context) {
        this.paint.setColor(0x900000FF);
        this.paint.setStrokeWidth(0);
        this.paint.setAntiAlias(true);

        this.lineWidth = context.getResources().getDimensionPixelSize(R.dimen.player_repeat_line_width);
    }

    void updatePosition(float x, float y, float h) {
        // Example with lineWidth 20 and h 80: the thick bar spans x to x+6, the thin bar x+10 to
        // x+12, the dots sit at x+17 with y+30 and y+50, and the radius is min(3, 10) = 3.
        thickLine = new RectF(x, y, x + lineWidth * 3.f / 10, y + h);
        thinLine = new RectF(x + lineWidth * 5.f / 10, y, x + lineWidth * 6.f / 10, y + h);
        upColon = new PointF(x + lineWidth * 8.5f / 10, y + h * 3.f / 8.f);
        downColon = new PointF(x + lineWidth * 8.5f / 10, y + h * 5.f / 8.f);
        colonRadius = Math.min(lineWidth * 1.5f / 10, h / 8.f);
    }

    void draw(Canvas canvas) {
        // Also skips a zero-width or zero-height layout, which RectF.isEmpty reports.
        if(thickLine == null || thickLine.isEmpty()) return;

        canvas.drawRect(thickLine, paint);
        canvas.drawRect(thinLine, paint);

        canvas.drawCircle(upColon.x, upColon.y, colonRadius, paint);
        canvas.drawCircle(downColon.x, downColon.y, colonRadius, paint);
    }
}
