/*
 * Shows one product as a grid cell: the cover image, a package badge, a selected mark and a
 * new-download badge. The local cover bitmap comes from a single LRU cache shared by all instances
 * and keyed by file path; a file is decoded from disk only on a miss. Child views are looked up in
 * onFinishInflate, so setProduct must come after inflation. Each bind sets up a
 * DownloadProgressWorker on the cover image. That worker is started when the view is attached to
 * the window and stopped when it is detached.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ProductPackageGridItemView extends RelativeLayout {

    private static final String TAG = "ProductPackageListItemView";
    private DownloadProgressWorker mProgressWorker;
    /**
     * Static, so every grid cell shares one cache. It is created lazily by the first call to
     * getBitmapFromMemCache.
     */
    private static LruCache<String, Bitmap> mMemoryCache;
    
    private WebImageView mImage;
    private ImageView mPackageIcon;
    private TextView mSelectedIcon;
    private ImageView mNewDownloadIcon;
    
    /**
     * Loaded once for each instance while it is being constructed. It is applied to the selected
     * icon so that its text renders in this font.
     */
    private Typeface mFont = Typeface.createFromAsset(getResources().getAssets(), "fontawesome-webfont.ttf");
    
    public ProductPackageGridItemView(Context context) {
        super(context);
    }

    public ProductPackageGridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProductPackageGridItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();
        init();
    }
    
    private void init() {
        mImage = (WebImageView) findViewById(R.id.image);
        mPackageIcon = (ImageView) findViewById(R.id.package_icon);
        mSelectedIcon = (TextView) findViewById(R.id.selected_icon);
        mNewDownloadIcon = (ImageView) findViewById(R.id.new_download_icon);
        mSelectedIcon.setTypeface(mFont);
    }

    public void setProduct(final UserProfile profile, final Product product, final ProductFragment.OnActionListener listener) {

        Bitmap image = null;
        // A null file name skips the cache, and the cover view then gets no default bitmap.
        String imageFilename = product.getLocalImage(getContext());
        
        if (imageFilename != null) {
         
            image = getBitmapFromMemCache(imageFilename);
            
            if (image == null) {
                // If decoding fails, image stays null; addBitmapToMemoryCache ignores null
                // bitmaps, so the failed file is not cached.
                image = BitmapFactory.decodeFile(imageFilename);
                addBitmapToMemoryCache(imageFilename,image);
            }
        }

        mImage.setImageURLwithDefaultBitmap(product.getCover(), image);
       
        if (Product.TYPE_PACKAGE.equals(product.getProductType())) {
            mPackageIcon.setVisibility(View.VISIBLE);
        } else {
            mPackageIcon.setVisibility(View.GONE);
        }
        
        // A selected product dims the cover and the new-download badge to 20% opacity. Otherwise
        // both go back to full opacity, which matters when a reused cell was showing a selected
        // product.
        if (product.isSelected()) {
            mSelectedIcon.setVisibility(View.VISIBLE);
            mImage.setAlpha(0.2f);
            mNewDownloadIcon.setAlpha(0.2f);
        } else {
            mSelectedIcon.setVisibility(View.GONE);
            mImage.setAlpha(1.0f);
            mNewDownloadIcon.setAlpha(1.0f);
        }
        
        if (!product.isPlayed()) {
            mNewDownloadIcon.setVisibility(View.VISIBLE);
        } else {
            mNewDownloadIcon.setVisibility(View.GONE);
        }
        // A worker left over from an earlier bind is stopped and the new one is started at once,
        // since the view is presumably already attached. On the first bind the worker is only
        // created, and onAttachedToWindow starts it.
        if (mProgressWorker != null) {
            mProgressWorker.stop();
            
            mProgressWorker = new DownloadProgressWorker(profile, product, mImage);
            mProgressWorker.start();
        } else {
            mProgressWorker = new DownloadProgressWorker(profile, product, mImage);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        if (mProgressWorker != null) {
            mProgressWorker.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        if (mProgressWorker != null) {
            mProgressWorker.stop();
        }
    }
    
    public Bitmap getBitmapFromMemCache(String key) {
        
        if (mMemoryCache == null) {
            // The cache is sized in kilobytes at one eighth of the heap limit. For example, a 64
            // MB limit is 65536 KB, which gives an 8192 KB cache.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 8;
            
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return (value.getByteCount() / 1024);
                }
            };
        }
        
        return mMemoryCache.get(key);
    }
    
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if ((key != null) && (bitmap != null)) {
            
            // This call also creates the cache if needed before put. An existing entry for the key
            // is kept rather than replaced.
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }  
    }

}
