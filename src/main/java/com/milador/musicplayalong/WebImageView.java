/*
 * An ImageView that loads its picture from a URL, keeps downloaded bitmaps in one memory cache
 * shared by all instances, and draws a progress or offline overlay on top.
 * setImageURLwithDefaultBitmap serves a cached bitmap at once; otherwise it cancels any running
 * download, starts a LoadImageTask and shows the default bitmap meanwhile. The task fetches and
 * decodes the image off the main thread. Back on the main thread it caches the raw bitmap and
 * applies the crop, blur and watermark options before display, or flags a network error. onDraw
 * uses mProgress, mProgressString and mErrNoNetwork to pick and paint the overlay.
 */
package com.milador.musicplayalong;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.milador.lib.utility.BitmapUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebImageView extends ImageView {
    private static final String TAG = "WebImageView";
    protected final static int READ_TIMEOUT = 10000;
    protected final static int CONNECTION_TIMEOUT = 10000;
    /**
     * The single download in flight for this view; replaced and cancelled for each new uncached
     * URL, and cleared when a task finishes.
     */
    private LoadImageTask mLoadImageTask;
    /**
     * Set true once a default bitmap is passed and nothing here sets it back to false, so later
     * failed downloads keep the current image instead of showing the offline icon.
     */
    private boolean mHasDefaultImage;
    private boolean mBlurImage;
    private boolean mCropImage;
    private String mWaterMark;
    private String mProgressString;
    private boolean mErrNoNetwork;
    private String mErrNoNetworkIcon;
    private Paint mErrPaint = new Paint();
    private Paint mDefaultBackgroundPaint = new Paint();

    private Paint mPaint = new Paint();
    /**
     * -1 means no progress overlay; onDraw shows the overlay only for values 0 to 99, so 100 or
     * more also hides it.
     */
    private int mProgress = -1;
    private Paint mTextPaint = new Paint();

    /**
     * Static, so all instances share one cache keyed by URL; it is created lazily by the first
     * lookup.
     */
    private static LruCache<String, Bitmap> mMemoryCache;

    public WebImageView(Context context) {
        super(context);
        init();
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebImageView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebImageView(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setBlurImage(boolean enabled) {
        mBlurImage = enabled;
    }

    public void setCropImage(boolean enabled) {
        mCropImage = enabled;
    }

    public void setWaterMark(String str) {
        mWaterMark = str;
    }

    public void setImageURL(String urlString) {
        setImageURLwithDefaultBitmap(urlString, null);
    }

    /**
     * A null URL is ignored entirely. The crop, blur and watermark options only affect images
     * displayed after they are set, because they are applied at display time.
     */
    public void setImageURLwithDefaultBitmap(String urlString, Bitmap defaultBitmap) {

        if (urlString != null) {
            if (defaultBitmap != null) {
                mHasDefaultImage = true;
            }

            // Cancelling the previous task stops a slower earlier download from replacing this
            // image, because a cancelled AsyncTask gets onCancelled instead of onPostExecute.
            if (mLoadImageTask != null) {
                mLoadImageTask.cancel(true);
                Log.i(TAG,"cancel mLoadImageTask: " + mLoadImageTask.mUrl);
                mLoadImageTask = null;
            }

            // The cache holds the unprocessed download, so crop, blur and watermark produce a new
            // bitmap on every display.
            if (getBitmapFromMemCache(urlString) != null) {
                Bitmap bm = getBitmapFromMemCache(urlString);
                if (mCropImage) {
                    bm = Utils.getCroppedBitmap(bm);
                }
                if (mBlurImage) {
                    bm = BitmapUtils.getBlurBitmap(getContext(), bm, 9);
                }
                if (mWaterMark != null) {
                    bm = Utils.waterMarkBitmap(getContext(),bm,mWaterMark);
                }
                mErrNoNetwork = false;
                setImageBitmap(bm);
            } else {
                mLoadImageTask = new LoadImageTask(urlString, this);
                // THREAD_POOL_EXECUTOR lets several views download in parallel; on these releases
                // plain execute would run tasks one after another.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mLoadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString);
                }
                else{
                    mLoadImageTask.execute(urlString);
                }

                // Shown while downloading; a null default clears whatever image the view had.
                setImageBitmap(defaultBitmap);

                Log.i(TAG,"execute: " + urlString);

            }
        }

    }

    public Bitmap getBitmapFromMemCache(String key) {
        if (mMemoryCache == null) {
            // Get memory class of this device, exceeding this amount will throw an
            // OutOfMemory exception.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use 1/8th of the available memory for this memory cache.
            final int cacheSize = maxMemory / 8;

            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than number
                    // of items.
                	return bitmap.getByteCount() / 1024;
                }
            };        	
        }

        return mMemoryCache.get(key);
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Goes through getBitmapFromMemCache so the cache exists before put; an existing entry for
        // the same URL is kept rather than replaced.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    private void init() {
        // Semi-transparent black for the part of the image still to download. The text paint below
        // gets a white fill and a shadow so progress text stays readable on any image.
        mPaint.setColor(0x80000000);//add Alpha ‘0x80000000’
        mPaint.setAntiAlias(true);
        mTextPaint.setColor(0xffffffff);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setShadowLayer(3, 3, 3, 0x80000000);
        
        // Both text paints use this icon font asset, so progress, pause and error strings can
        // contain its glyphs.
        Typeface font = Typeface.createFromAsset(getResources().getAssets(), "fontawesome-webfont.ttf");
        mTextPaint.setTypeface(font);
        
        mErrPaint.setColor(0x80afafaf);
        mErrPaint.setAntiAlias(true);
        mErrPaint.setTextAlign(Paint.Align.CENTER);
        mErrPaint.setTypeface(font);

        mDefaultBackgroundPaint.setColor(0xff262626);
        mDefaultBackgroundPaint.setAntiAlias(true);
    }

    public void setPackageProgress(int progress, int total) {
        // Integer percentage: for example, 3 of 12 gives 300 / 12 = 25. total must be non-zero.
        // The caption set by setProgress is then replaced by the count, here " 3/12 ".
        setProgress(progress * 100 / total);

        mProgressString = " " + progress + "/" + total + " ";
    }

    public void setProgress(int progress) {
        mProgress = progress;
        mProgressString = " " + String.valueOf(mProgress) + "% ";
        // Zero shows the preparing text instead of " 0% ".
        if (mProgress == 0) {
            mProgressString = " " + getResources().getString(R.string.download_preparing) + " ";
        }
        invalidate();
    }

    public void setProgressPaused() {
        // Changes only the caption and does not call invalidate, so it appears at the next redraw,
        // and only while progress is between 0 and 99.
        mProgressString = "    " + getResources().getString(R.string.font_icon_pause) + "    ";
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw progress string
        if (mProgress >= 0 && mProgress < 100) {

            // Draw overlay on clipped boundary
            RectF rect = new RectF(getDrawable().getBounds());
            // Maps the drawable bounds into view coordinates so the overlay covers only the
            // visible image, not padding or letterbox space.
            getImageMatrix().mapRect(rect);
            // The dark band shrinks as progress grows: with an 800-pixel-high image at 25, the
            // bottom is 800 * 75 / 100 = 600.
            rect.bottom = rect.height() * (100- mProgress) / 100.0f;
            canvas.drawRect(rect, mPaint);

            // Calculate scale on specified width
            Paint p = mTextPaint;
            // Text is measured at size 100 and rescaled so its width matches the image width; for
            // example, a 400-pixel string on a 200-pixel image gives scale 0.5 and size 50.
            p.setTextSize(100.0f);
            float w = p.measureText(mProgressString);
            float scale = rect.width() / w;
            p.setTextSize(p.getTextSize() * scale);
            
            int x = (canvas.getWidth() / 2);
            // ascent is negative, so subtracting the average of descent and ascent moves the
            // baseline down and centres the glyphs vertically.
            int y = (int) (canvas.getHeight() / 2 - ((p.descent() + p.ascent()) / 2));

            canvas.drawText(mProgressString, x, y, p);

        } else if (mErrNoNetwork) {
            canvas.drawPaint(mDefaultBackgroundPaint);

            Paint p = mErrPaint;

            p.setTextSize(100.0f);

            float w = p.measureText(mErrNoNetworkIcon);

            float scale = canvas.getWidth() / w;

            p.setTextSize(p.getTextSize() * scale);

            int x = (canvas.getWidth() / 2);

            int y = (int) (canvas.getHeight() / 2 - ((p.descent() + p.ascent()) / 2));

            canvas.drawText(mErrNoNetworkIcon, x, y, p);
        }

    }

    /**
     * As an inner class it reads and writes the outer view's fields directly; onPostExecute does
     * so on the main thread.
     */
    private class LoadImageTask extends AsyncTask<String, Void, Bitmap> {

        String mUrl;
        ImageView mImageView;

        public LoadImageTask(String url, ImageView imageView) {
            mUrl = url;
            mImageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            Bitmap newBitmap = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();

                connection.setDoInput(true);

                connection.setConnectTimeout(CONNECTION_TIMEOUT);

                connection.setReadTimeout(READ_TIMEOUT);

                InputStream inputStream = connection.getInputStream();
                // decodeStream returns null for data it cannot decode, which takes the same path
                // as a failed download in onPostExecute.
                newBitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } finally {
            	if (connection != null)
            		connection.disconnect();
            }
            return newBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            Log.i(TAG,"onPostExecute: " + mUrl);
            if (bitmap != null) {

                mErrNoNetwork = false;

                // The raw bitmap is cached before processing, so later lookups of this URL can
                // apply whatever options are set then.
                addBitmapToMemoryCache(mUrl, bitmap);

                if (mCropImage) {
                    bitmap = Utils.getCroppedBitmap(bitmap);
                }
                if (mBlurImage) {
                    bitmap = BitmapUtils.getBlurBitmap(getContext(), bitmap, 8);
                }
                if (mWaterMark != null) {
                    bitmap = Utils.waterMarkBitmap(getContext(), bitmap, mWaterMark);
                }
                mImageView.setImageBitmap(bitmap);
            } else {
                // With a default image the failure is silent and the default stays; otherwise
                // onDraw draws the offline icon.
                if (!mHasDefaultImage) {
                    mErrNoNetwork = true;
                    mErrNoNetworkIcon = "  " + getResources().getString(R.string.err_no_network_image_string) + "  ";
                    invalidate();
                }
            }

            // Clearing the field records that no download is running, so the next URL call has
            // nothing to cancel.
            if (mLoadImageTask != null) {
                mLoadImageTask = null;
            }
        }
    }


}
