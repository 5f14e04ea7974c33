/*
 * Holds the shared note-drawing state (pen, marker or eraser mode, colors, stroke widths, enabled
 * flag and a running drawing id) and broadcasts every change and drawing action to registered
 * UpdateListener objects. A single lazily created instance is shared through instance(). Callers
 * change settings or trigger actions here, and the controller fans each one out to all listeners
 * under a lock on the listener list. Drawing ids restart at zero each time notes are enabled and
 * grow by one per drawPath, so undo and drawCompleted can refer to a specific stroke by id.
 */
package com.milador.musicplayalong.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.milador.musicplayalong.R;

import java.util.ArrayList;
import java.util.List;

class NoteController {

    /**
     * Not used inside this class; real drawing ids start at 1 because drawPath increments before
     * returning.
     */
    static final int INVALID_DRAWING_ID = -1;
    private static NoteController INSTANCE;
    private final List<UpdateListener> updateListenerList = new ArrayList<>();
    private Paint drawPaint;
    private Paint erasePaint;
    /**
     * Current mode, which may be ERASER.
     */
    private PenMode mode;
    /**
     * Last non-eraser mode chosen, so exitEraseMode can return to pen or marker.
     */
    private PenMode penMode;
    private int[] penColorList;
    private int[] markerColorList;
    private int penColor;
    private int markerColor;
    private int[] strokeWidthList;
    private int penStrokeWidth;
    private int markerStrokeWidth;
    private boolean enabled;
    /**
     * Id of the most recent path; zero means no path since notes were last enabled.
     */
    private int drawingId;

    private NoteController(Context context) {
        penColorList = context.getResources().getIntArray(R.array.note_pen_color_list);
        markerColorList = context.getResources().getIntArray(R.array.note_pen_color_list);
        TypedArray penStrokeWidthList = context.getResources().obtainTypedArray(R.array.note_pen_stroke_width_list);
        strokeWidthList = new int[penStrokeWidthList.length()];
        for (int i = 0; i < penStrokeWidthList.length(); ++i) {
            strokeWidthList[i] = penStrokeWidthList.getDimensionPixelSize(i, 0);
        }
        penStrokeWidthList.recycle();

        // default value
        if (penColor == 0) {
            penColor = penColorList[2];
        }
        if (penStrokeWidth == 0) {
            penStrokeWidth = strokeWidthList[1];
        }
        if (markerColor == 0) {
            markerColor = markerColorList[3];
        }
        if (markerStrokeWidth == 0) {
            markerStrokeWidth = strokeWidthList[3];
        }


        drawPaint = new Paint();
        drawPaint.setAntiAlias(true);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setColor(penColor);
        drawPaint.setStrokeWidth(penStrokeWidth);

        // Copies the rounded, anti-aliased stroke settings and then overrides only color and
        // width.
        erasePaint = new Paint(drawPaint);
        erasePaint.setColor(0xf0ffffff);
        erasePaint.setStrokeWidth(context.getResources().getDimension(R.dimen.player_erase_pen_width));

        mode = PenMode.PEN;
        penMode = PenMode.PEN;
    }

    /**
     * The first caller's context supplies all resources; contexts passed on later calls are
     * ignored.
     */
    public static NoteController instance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new NoteController(context);
        }
        return INSTANCE;
    }

    void drawCompleted(int drawingId) {
        // Only the latest drawing's completion is reported; completions for older ids are dropped.
        if (this.drawingId != drawingId) {
            return;
        }

        synchronized (updateListenerList) {
            for (UpdateListener updateListener : updateListenerList) {
                updateListener.onDrawCompleted(drawingId);
            }
        }
    }

    void leftPage() {
        notifyLeftPage();
    }

    void rightPage() {
        notifyRightPage();
    }

    void undo() {
        // Walks ids from the newest down to 1 and stops at the first one any listener reports as
        // undone. drawingId is not decremented, so each call restarts at the newest id; e.g. with
        // ids 1..3, listeners returning false for 3 make the search try 2.
        for (int i = drawingId; i > 0; --i) {
            if (notifyUndo(i)) {
                break;
            }
        }
    }

    void save() {
        notifySave();
    }

    void clear() {
        notifyClear();
    }

    int drawPath(Path path) {
        // Incremented before notifying, so after enableNode(true) the first path gets id 1.
        drawingId++;
        notifyDrawPath(path, drawingId);
        return drawingId;
    }

    int[] getPenColorList() {
        return penColorList;
    }

    int[] getMarkerColorList() {
        return markerColorList;
    }

    int[] getStrokeWidthList() {
        return strokeWidthList;
    }

    boolean isErase() {
        return mode == PenMode.ERASER;
    }

    Paint getDrawPaint() {
        // Applies the current mode's settings to the shared paint; in ERASER mode it keeps
        // whatever was applied last.
        if (mode == PenMode.PEN) {
            drawPaint.setColor(penColor);
            drawPaint.setStrokeWidth(penStrokeWidth);
        }
        if (mode == PenMode.MARKER) {
            drawPaint.setColor(getMarkerColorByPenColor(markerColor));
            drawPaint.setStrokeWidth(markerStrokeWidth);
        }

        // Returns a copy so callers cannot change the shared paint.
        return new Paint(drawPaint);
    }

    Paint getErasePaint() {
        return new Paint(erasePaint);
    }

    void setPenColor(int penColor) {
        this.penColor = penColor;
        notifyStatusUpdate();
    }

    void setMarkerColor(int markerColor) {
        this.markerColor = markerColor;
        notifyStatusUpdate();
    }

    void setPenStrokeWidth(int penStrokeWidth) {
        this.penStrokeWidth = penStrokeWidth;
        notifyStatusUpdate();
    }

    void setMarkerStrokeWidth(int markerStrokeWidth) {
        this.markerStrokeWidth = markerStrokeWidth;
        notifyStatusUpdate();
    }

    void exitEraseMode() {
        mode = penMode;
        notifyStatusUpdate();
    }

    void setMode(PenMode mode) {
        this.mode = mode;
        // ERASER is not remembered in penMode, so exitEraseMode restores the last pen or marker
        // mode.
        if (mode == PenMode.PEN || mode == PenMode.MARKER) {
            penMode = mode;
        }
        notifyStatusUpdate();
    }

    PenMode getMode() {
        return mode;
    }

    int getPenColor() {
        return penColor;
    }

    int getMarkerColor() {
        return markerColor;
    }

    int getPenStrokeWidth() {
        return penStrokeWidth;
    }

    int getMarkerStrokeWidth() {
        return markerStrokeWidth;
    }

    void enableNode(boolean enabled) {
        // Repeated calls with the same value neither reset the id nor notify listeners.
        if (this.enabled == enabled) {
            return;
        }

        this.enabled = enabled;
        if (this.enabled) {
            this.drawingId = 0;
        }
        notifyStatusUpdate();
    }

    boolean isEnabled() {
        return enabled;
    }

    void addUpdateListener(UpdateListener updateListener) {
        synchronized (updateListenerList) {
            // Duplicates, judged by equals, are ignored so a listener is notified once per event.
            if (updateListenerList.indexOf(updateListener) == -1) {
                updateListenerList.add(updateListener);
            }
        }
    }

    void removeUpdateListener(UpdateListener updateListener) {
        synchronized (updateListenerList) {
            updateListenerList.remove(updateListener);
        }
    }

    private void notifyDrawPath(Path path, int drawingId) {
        synchronized (updateListenerList) {
            for (UpdateListener updateListener : updateListenerList) {
                updateListener.onDrawPath(path, drawingId);
            }
        }
    }

    private void notifyStatusUpdate() {
        synchronized (updateListenerList) {
            for (UpdateListener updateListener : updateListenerList) {
                updateListener.onStatusUpdate();
            }
        }
    }

    private void notifyLeftPage() {
        synchronized (updateListenerList) {
            for (UpdateListener updateListener : updateListenerList) {
                updateListener.onLeftPage();
            }
        }
    }

    private void notifyRightPage() {
        synchronized (updateListenerList) {
            for (UpdateListener updateListener : updateListenerList) {
                updateListener.onRightPage();
            }
        }
    }

    private boolean notifyUndo(int drawingId) {
        boolean undoSuccess = false;
        synchronized (updateListenerList) {
            // Every listener is asked, even after one succeeds; the result is true if any of them
            // undid the drawing.
            for (UpdateListener updateListener : updateListenerList) {
                if (updateListener.onUndo(drawingId)) {
                    undoSuccess = true;
                }
            }
        }
        return undoSuccess;
    }

    private void notifySave() {
        synchronized (updateListenerList) {
            for (UpdateListener updateListener : updateListenerList) {
                updateListener.onSave();
            }
        }
    }

    private void notifyClear() {
        synchronized (updateListenerList) {
            for (UpdateListener updateListener : updateListenerList) {
                updateListener.onClear();
            }
        }
    }

    private int getMarkerColorByPenColor(int penColor) {
        // Scales only the alpha to 30%, truncating: alpha 255 gives 76, while the RGB channels are
        // kept.
        return Color.argb((int) (Color.alpha(penColor) * 0.3), Color.red(penColor), Color.green(penColor), Color.blue(penColor));
    }

    enum PenMode {
        PEN,
        MARKER,
        ERASER
    }

    /**
     * Concrete class with empty callbacks so a listener overrides only the events it needs; onUndo
     * defaults to false, which makes undo move on to the next lower id.
     */
    static class UpdateListener {

        void onStatusUpdate() {

        }

        void onDrawPath(Path path, int drawingId) {

        }

        void onDrawCompleted(int drawingId) {

        }

        void onLeftPage() {

        }

        void onRightPage() {

        }

        boolean onUndo(int targetDrawingId) {
            return false;
        }

        void onSave() {

        }

        void onClear() {

        }
    }
}
