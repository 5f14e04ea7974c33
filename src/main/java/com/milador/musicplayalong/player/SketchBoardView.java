/*
 * Records a finger stroke twice, once in view coordinates for the on-screen preview and once in
 * raw screen coordinates that go to NoteController when the finger lifts. The controller returns a
 * drawing id, and the preview stays until the controller reports that id as completed or a new
 * touch begins. The draw and erase paints come from the controller and are fetched again on each
 * status update. The listener is registered only while the view is attached to a window.
 */
package com.milador.musicplayalong.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.milador.musicplayalong.R;

public class SketchBoardView extends View {
    /**
     * View-local copy of the stroke, drawn by onDraw.
     */
    private Path drawPath;
    /**
     * Screen-coordinate copy of the stroke, handed to controller.drawPath.
     */
    private Path rawDrawPath;
    private Paint drawPaint;
    private Paint erasePaint;
    private Paint erasePenPaint;
    private Paint erasePenBorderPaint;
    /**
     * Last touch location, used as the centre of the eraser circle.
     */
    private PointF touchPoint = new PointF();
    /**
     * Id of the stroke waiting for completion, with -1 meaning none; it starts at the int default
     * 0.
     */
    private int drawingId;
    private NoteController controller;
    private NoteController.UpdateListener noteListener = new NoteController.UpdateListener() {
        @Override
        void onStatusUpdate() {
            updateDrawPaint();
        }

        @Override
        void onDrawCompleted(int drawId) {
            // Only the pending stroke's completion clears the preview, so completion of an older
            // stroke leaves a newer one on screen.
            if (drawingId == drawId) {
                drawingId = -1;
                rawDrawPath.reset();
                drawPath.reset();
                invalidate();
            }
        }
    };

    public SketchBoardView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        controller = NoteController.instance(context);
        drawPath = new Path();
        rawDrawPath = new Path();
        erasePenPaint = new Paint();
        erasePenPaint.setAntiAlias(true);
        erasePenPaint.setColor(0x4D1AB1C7);
        erasePenPaint.setStyle(Paint.Style.FILL);
        erasePenBorderPaint = new Paint();
        erasePenBorderPaint.setAntiAlias(true);
        erasePenBorderPaint.setColor(0x4D008FA3);
        erasePenBorderPaint.setStyle(Paint.Style.STROKE);
        erasePenBorderPaint.setStrokeWidth(getResources().getDimension(R.dimen.player_erase_pen_border_width));
        updateDrawPaint();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        controller.addUpdateListener(noteListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        controller.removeUpdateListener(noteListener);
    }

    private void updateDrawPaint() {
        drawPaint = controller.getDrawPaint();
        erasePaint = controller.getErasePaint();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float locationX = event.getX();
        float locationY = event.getY();
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new stroke throws away any preview still waiting for completion.
                if (drawingId != -1) {
                    drawingId = -1;
                    rawDrawPath.reset();
                    drawPath.reset();
                }
                drawPath.moveTo(locationX, locationY);
                rawDrawPath.moveTo(rawX, rawY);
                touchPoint.set(locationX, locationY);
                break;
            case MotionEvent.ACTION_MOVE:
                drawPath.lineTo(locationX, locationY);
                rawDrawPath.lineTo(rawX, rawY);
                touchPoint.set(locationX, locationY);
                break;
            case MotionEvent.ACTION_UP:
                // The view-local preview stays on screen until onDrawCompleted reports this id.
                drawingId = controller.drawPath(rawDrawPath);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is discarded without being sent to the controller.
                rawDrawPath.reset();
                drawPath.reset();
                break;
            default:
                // Other actions are not consumed and cause no redraw.
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!drawPath.isEmpty()) {
            if (controller.isErase()) {
                canvas.drawPath(drawPath, erasePaint);
                // The filled circle's diameter equals the erase stroke width. The border radius is
                // shortened by half the border width, so that with stroke 40 and border 4 the
                // radius is 18 and the border's outer edge meets the fill at 20.
                canvas.drawCircle(touchPoint.x, touchPoint.y, erasePaint.getStrokeWidth() / 2, erasePenPaint);
                canvas.drawCircle(touchPoint.x, touchPoint.y,
                        (erasePaint.getStrokeWidth() - erasePenBorderPaint.getStrokeWidth()) / 2, erasePenBorderPaint);
            } else canvas.drawPath(drawPath, drawPaint);
        }
    }
}
