/*
 * Draws a translucent red repeat-end sign, the mirror of the repeat-start view: two dots at the
 * left, a thin bar, then a thick bar at the right edge. Shapes scale with the
 * player_repeat_line_width dimension and the view height; they are built in onSizeChanged and
 * drawn in onDraw.
 */
package com.milador.musicplayalong.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.milador.musicplayalong.R;

public class SheetReplayBView extends View {
    private Paint paint;
    private RectF thickLine;
    private RectF thinLine;
    private PointF upColon;
    private PointF downColon;
    private int lineWidth;
    private float colonRadius;

    public SheetReplayBView(final Context context) {
        super(context);
        init(context);
    }

    public SheetReplayBView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint();
        // ARGB value: alpha 0x90 makes it semi-transparent red.
        paint.setColor(0x90FF0000);
        paint.setStrokeWidth(0);
        paint.setAntiAlias(true);
        lineWidth = context.getResources()
                .getDimensionPixelSize(R.dimen.player_repeat_line_width);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Example: lineWidth 20 and h 80 give the thick bar x 14 to 20, the thin bar x 8 to 10,
        // dots at x 3, y 30 and 50, radius min(3, 10) = 3.
        thickLine = new RectF(7f * lineWidth / 10f, 0, lineWidth, h);
        thinLine = new RectF(4f * lineWidth / 10f, 0, 5f * lineWidth / 10f, h);
        upColon = new PointF(1.5f * lineWidth / 10f, 3f * h / 8f);
        downColon= new PointF(1.5f * lineWidth / 10f, 5f * h / 8f);
        colonRadius = Math.min(1.5f * lineWidth / 10f, h / 8f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing before the first size change and when the bar has zero height or width.
        if (thickLine != null && !thickLine.isEmpty()) {
            canvas.drawRect(thickLine, paint);
            canvas.drawRect(thinLine, paint);
            canvas.drawCircle(upColon.x, upColon.y, colonRadius, paint);
            canvas.drawCircle(downColon.x, downColon.y, colonRadius, paint);
        }
    }
}
