/*
 * Keeps a per-sheet annotation bitmap, stored as a PNG beside the sheet path with a ".note"
 * suffix, together with a list of the strokes drawn since the last save or clear. Each stroke is
 * recorded and painted into the bitmap at once. undo rebuilds the bitmap by reloading the stored
 * image and replaying the remaining strokes. save and clear empty the stroke list and do their
 * file work on a new thread, so undo cannot go back past them.
 */
package com.milador.musicplayalong.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.milador.musicplayalong.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class SheetNote {
    /**
     * Holds the strokes since the last save or clear, oldest first; undo replays them in this
     * order.
     */
    private ArrayList<DrawRecord> mDrawRecordList = new ArrayList<>();

    /**
     * Null when no stored note image loads and prepare has not run; isEmpty reports this case.
     */
    private Bitmap mBitmap;
    private int mWidth;
    private int mHeight;
    private String mSheetPath;

    private Paint mDefaultNotePaint;
    private Paint mDefaultEraseNotePaint;

    public SheetNote(String sheetPath, int width, int height, Context context) {
        mSheetPath = sheetPath;
        mBitmap = loadBitmap();
        mWidth = width;
        mHeight = height;
        mDefaultNotePaint = new Paint();
        mDefaultNotePaint.setColor(context.getResources().getColor(R.color.player_note_pen_color_3));
        mDefaultNotePaint.setStrokeWidth(PlayerUtils.convertDpToPixel(5.0F, context));
        mDefaultNotePaint.setAntiAlias(true);
        mDefaultNotePaint.setStyle(Paint.Style.STROKE);
        mDefaultNotePaint.setStrokeJoin(Paint.Join.ROUND);
        mDefaultNotePaint.setStrokeCap(Paint.Cap.ROUND);
        mDefaultNotePaint.setXfermode(null);

        // Copies the pen settings. CLEAR mode then sets every covered pixel to fully transparent,
        // so the color set here has no effect on the result.
        mDefaultEraseNotePaint = new Paint(mDefaultNotePaint);
        mDefaultEraseNotePaint.setColor(0xF0FFFFFF);
        mDefaultEraseNotePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public Paint getDefaultPaint(Context context) {
        // Returns a copy, because drawByRecord changes the color and width of the shared paint for
        // each record.
        return new Paint(mDefaultNotePaint);
    }

    public Paint getDefaultEraseNotePaint(Context context) {
        return new Paint(mDefaultEraseNotePaint);
    }

    public void undo() {
        if(mDrawRecordList.size() > 0) {
            DrawRecord lastRecord = mDrawRecordList.get(mDrawRecordList.size() - 1);
            mDrawRecordList.remove(lastRecord);

            reload();
            // Reloading restores the last saved image. When there is no stored note, a blank
            // bitmap of the constructor's size is used before the remaining strokes are replayed.
            if(isEmpty()) prepare();

            Canvas canvas = new Canvas(mBitmap);
            for(DrawRecord record : mDrawRecordList) {
                drawByRecord(canvas, record);
            }
        }
    }

    private void drawByRecord(Canvas canvas, DrawRecord record) {
        Paint paint;
        if (record.isErase()) {
            paint = mDefaultEraseNotePaint;
            // The shared paints are set up again for each record, so a replay reproduces each
            // stroke's own color and width.
            paint.setStrokeWidth(record.getStrokeWidth());
        } else {
            paint = mDefaultNotePaint;
            paint.setColor(record.getColor());
            paint.setStrokeWidth(record.getStrokeWidth());
        }
        // A dot is drawn at its recorded start point instead of from the path.
        if (record.isDot()) {
            canvas.drawPoint(record.getOriginalX(), record.getOriginalY(), paint);
        } else {
            canvas.drawPath(record.getPath(), paint);
        }
    }

    /**
     * Needs a bitmap, because the Canvas is built on mBitmap; call prepare first when isEmpty is
     * true.
     */
    public void drawPath(Path path, boolean erase, int color, float strokeWidth, boolean isDot, float originalX, float originalY) {
        final DrawRecord record = new DrawRecord(path, erase, color, strokeWidth, isDot, originalX, originalY);
        mDrawRecordList.add(record);

        Canvas canvas = new Canvas(mBitmap);
        drawByRecord(canvas, record);
    }

    public void clear() {
        mDrawRecordList.clear();

        // Deletes the stored file and its cache entry off the calling thread. The in-memory bitmap
        // is left unchanged.
        new Thread(new Runnable() {

            @Override
            public void run() {
                File file = new File(mSheetPath + ".note");
                if (file.exists()) {
                    file.delete();
                }
                BitmapMemoryCache.remove(mSheetPath + ".note");
            }
        }).start();
    }

    public void prepare() {
        // A new ARGB_8888 bitmap starts fully transparent until strokes are drawn on it.
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mBitmap = bitmap;
    }

    public boolean isEmpty() {
        return mBitmap == null;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void reload() {
        // Used by undo to return to the saved image. The cache entry is removed first so that
        // loading does not reuse it.
        BitmapMemoryCache.remove(mSheetPath + ".note");
        mBitmap = loadBitmap();
    }

    private Bitmap loadBitmap() {
        return BitmapMemoryCache.loadBitmap(mSheetPath + ".note", true);
    }

    public void save() {
        // The strokes are cleared at once, but the PNG is written later, on a new thread, from the
        // current bitmap.
        mDrawRecordList.clear();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    FileOutputStream fOut = new FileOutputStream(mSheetPath + ".note");
                    // PNG is lossless, so the quality value of 70 is ignored.
                    mBitmap.compress(Bitmap.CompressFormat.PNG, 70, fOut); // 儲存成png,70的品質,會在fOut做寫操作
                    fOut.flush(); // 清空緩衝區
                    fOut.close(); // 關閉流操作
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
