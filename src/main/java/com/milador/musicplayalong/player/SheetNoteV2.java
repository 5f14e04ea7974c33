/*
 * Holds a user's annotation layer for one sheet page as a bitmap stored beside the sheet file with
 * a .note suffix. drawPath creates a blank layer if none is loaded, records the stroke and draws
 * it. undo removes one record by id, reloads the layer and replays the remaining records. save
 * writes the bitmap as PNG on a background thread and clear deletes the file. Both save and clear
 * drop the record list, so undo reaches only strokes made since the last save or clear.
 */
package com.milador.musicplayalong.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

class SheetNoteV2 {
    private String notePath;
    private int width;
    private int height;
    private Bitmap bitmap;
    private Paint defaultNotePaint;
    private Paint defaultEraseNotePaint;
    /**
     * Strokes since the last save or clear, in drawing order; undo replays them.
     */
    private ArrayList<DrawRecord> drawRecordList = new ArrayList<>();//繪畫記錄

    SheetNoteV2(String filePath, int width, int height) {
        // The layer file sits beside the sheet file, so page.png becomes page.png.note.
        notePath = filePath + ".note";
        this.width = width;
        this.height = height;
        // The loaded layer may be null; isEmpty treats that as having no layer yet.
        bitmap = loadBitmap();
        defaultNotePaint = new Paint();
        defaultNotePaint.setAntiAlias(true);
        defaultNotePaint.setStyle(Paint.Style.STROKE);
        defaultNotePaint.setStrokeJoin(Paint.Join.ROUND);
        defaultNotePaint.setStrokeCap(Paint.Cap.ROUND);
        defaultNotePaint.setXfermode(null);
        defaultEraseNotePaint = new Paint(defaultNotePaint);
        defaultEraseNotePaint.setColor(0xF0FFFFFF);
        // CLEAR mode makes the touched pixels fully transparent whatever the paint's color is, so
        // erase strokes remove ink from the layer.
        defaultEraseNotePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Returns false when the list is empty or no record has the id. Strokes are baked into the
     * bitmap, so undo rebuilds it: it drops the cached layer, reloads it, makes a blank one if
     * none loads, and replays the remaining records in order.
     */
    boolean undo(int id) {
        if(drawRecordList.size() <= 0){
            return false;
        }
        DrawRecord target = null;
        for (DrawRecord record : drawRecordList) {
            if (record.getId() == id) {
                target = record;
                break;
            }
        }
        if (target != null) {
            drawRecordList.remove(target);
            BitmapMemoryCache.remove(notePath);
            bitmap = loadBitmap();
            if (isEmpty()) {
                prepare();//重建空白筆記圖層
            }
            Canvas canvas = new Canvas(bitmap);
            for (DrawRecord record : drawRecordList) {
                drawByRecord(canvas, record);
            }
            return true;
        }
        return false;
    }

    /**
     * Both paints are shared and reset for each record; a dot record draws one point at its start
     * coordinates instead of its path.
     */
    private void drawByRecord(Canvas canvas, DrawRecord record) {
        Paint paint;
        if (record.isErase()) {
            paint = defaultEraseNotePaint;
            paint.setStrokeWidth(record.getStrokeWidth());
        } else {
            paint = defaultNotePaint;
            paint.setColor(record.getColor());
            paint.setStrokeWidth(record.getStrokeWidth());
        }
        if (record.isDot()) {
            canvas.drawPoint(record.getOriginalX(), record.getOriginalY(), paint);
        } else {
            canvas.drawPath(record.getPath(), paint);
        }
    }

    void drawPath(int drawRecordId, Path path, boolean isErase, int color,
                  float strokeWidth, boolean isDot, float startX, float startY) {
        // A blank layer of the page size is made on the first stroke when none was loaded.
        if (isEmpty()) {
            prepare();//建立空白筆記圖層
        }
        DrawRecord record = new DrawRecord(drawRecordId, path, isErase, color, strokeWidth, isDot, startX, startY);
        drawRecordList.add(record);
        Canvas canvas = new Canvas(bitmap);
        drawByRecord(canvas, record);
    }

    void clear() {
        drawRecordList.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                File file = new File(notePath);
                if (file.exists()) {
                    result = file.delete();
                }
                // The cache entry is dropped only if a file existed and was deleted.
                if (result) {
                    BitmapMemoryCache.remove(notePath);
                }
            }

        }).start();
    }

    void prepare() {
        try {
            // On OutOfMemoryError the layer keeps its previous value.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    boolean isEmpty() {
        return bitmap == null;
    }

    Bitmap getBitmap() {
        return bitmap;
    }

    private Bitmap loadBitmap() {
        return BitmapMemoryCache.loadBitmap(notePath, true);
    }

    void save() {
        // Records are dropped at save, so later undo calls can no longer remove strokes made
        // before it.
        drawRecordList.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileOutputStream fos = new FileOutputStream(notePath);
                    // PNG is lossless, so the quality value 70 has no effect here.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 70, fos);
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
