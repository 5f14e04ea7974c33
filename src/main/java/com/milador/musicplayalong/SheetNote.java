/*
 * Keeps the hand-drawn note layer for one sheet page as a mutable bitmap, stored as a PNG at the
 * sheet path plus ".note" and cached in a shared LruCache under that same path. Each stroke from
 * drawPath is painted at once and kept as a DrawRecord. Undo reloads the last saved bitmap and
 * replays all records but the newest. Save writes the bitmap and empties the record list, so undo
 * cannot reach past the last save. When no saved file exists, the bitmap is null until prepare
 * creates a blank one of the given size.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class SheetNote {

    private LruCache<String, Bitmap> mBitmapCache;
    private String mSheetPath;
    private Bitmap mBitmap;
    private int mWidth;
    private int mHeight;
    private Paint mDefaultNotePaint;
    private ArrayList<DrawRecord> mDrawRecordList = new ArrayList<DrawRecord>();

    public SheetNote(String sheetPath, int width, int height, Context context, LruCache<String, Bitmap> cache) {
        mSheetPath = sheetPath;
        mBitmapCache = cache;
        // loadBitmap uses only the path and the cache, so it can run before width and height are
        // set.
        mBitmap = loadBitmap();
        mWidth = width;
        mHeight = height;

        mDefaultNotePaint = new Paint();
        mDefaultNotePaint.setColor(context.getResources().getColor(R.color.player_note_pen_color_3));
        mDefaultNotePaint.setStrokeWidth(Utils.convertDpToPixel(5, context));
        mDefaultNotePaint.setAntiAlias(true);
        mDefaultNotePaint.setStyle(Paint.Style.STROKE);
        mDefaultNotePaint.setStrokeJoin(Paint.Join.ROUND);
        mDefaultNotePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public Paint getDefaultPaint(Context context) {
        // Returns a copy, so callers can change colour or width without altering the default.
        return new Paint(mDefaultNotePaint);
    }

    public void undo() {
        if (mDrawRecordList.size() > 0) {
            DrawRecord undoRecord = mDrawRecordList.get(mDrawRecordList.size() - 1);
            mDrawRecordList.remove(undoRecord);

            // The cached bitmap is the same object the strokes were painted on, so the cache entry
            // is evicted and the file decoded again to get the saved state; with no file, a blank
            // bitmap is made.
            reload();
            if(isEmpty()) {
                prepare();
            }

            Canvas canvas = new Canvas(mBitmap);
            Paint paint = new Paint(mDefaultNotePaint);

            for (DrawRecord dr : mDrawRecordList) {
                drawByRecord(canvas, paint, dr);
            }
        }
    }

    private void drawByRecord(Canvas canvas, Paint paint, DrawRecord dr) {
        // One Paint is reused across records, so each branch sets colour, width and transfer mode
        // again; CLEAR wipes the pixels under the stroke whatever the colour.
        if (dr.isErase()) {
            paint.setColor(0xf0ffffff);
            paint.setStrokeWidth(dr.getStrokeWidth());
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            paint.setColor(dr.getColor());
            paint.setStrokeWidth(dr.getStrokeWidth());
            paint.setXfermode(null);
        }

        if (dr.isDot()) {
            // A dot is drawn as a single point; with the round cap it shows as a disc as wide as
            // the stroke.
            canvas.drawPoint(dr.getOriginalX(), dr.getOriginalY(), paint);
        } else {
            canvas.drawPath(dr.getPath(), paint);
        }
    }

    public void drawPath(Path path, boolean isErase, int color, float strokeWidth, boolean isDot, float originalX, float originalY) {
        DrawRecord dr = new DrawRecord(path, isErase, color, strokeWidth, isDot, originalX, originalY);
        mDrawRecordList.add(dr);

        Canvas canvas = new Canvas(mBitmap);
        Paint paint = new Paint(mDefaultNotePaint);
        drawByRecord(canvas, paint, dr);
    }

    public void clear() {
        // Records are dropped at once, while the saved file and the cache entry are removed on a
        // background thread; the in-memory bitmap is left as it is.
        mDrawRecordList.clear();

        Thread newThread = new Thread(new Runnable() {

            @Override
            public void run() {
                File noteFile = new File(mSheetPath + ".note");
                if (noteFile.exists()) {
                    noteFile.delete();
                }
                mBitmapCache.remove(mSheetPath + ".note");
            }
        });
        newThread.start();
    }

    public void prepare() {
        // The blank bitmap is fully transparent, so only strokes show over the sheet.
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
    }

    public boolean isEmpty() {
        return mBitmap == null;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void reload() {
        mBitmapCache.remove(mSheetPath + ".note");
        mBitmap = loadBitmap();
    }

    private Bitmap loadBitmap() {

        // Load from cache first
        String notePath = mSheetPath + ".note";
        Bitmap noteBitmap = mBitmapCache.get(notePath);
        if (noteBitmap == null) {
            File noteFile = new File(notePath);
            if (noteFile.exists()) {

                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inMutable = true;
                noteBitmap = BitmapFactory.decodeFile(notePath, opt);

                if (noteBitmap != null) {
                    mBitmapCache.put(notePath, noteBitmap);
                }
            }
        }

        return noteBitmap;
    }

    public void save() {
        mDrawRecordList.clear();

        Thread newThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    FileOutputStream fOut = new FileOutputStream(mSheetPath + ".note");

                    // PNG is lossless, so the quality value of 70 has no effect.
                    mBitmap.compress(Bitmap.CompressFormat.PNG, 70, fOut);
                    fOut.flush();
                    fOut.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        newThread.start();
    }
}
