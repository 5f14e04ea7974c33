/*
 * Cover image view that ties a DownloadProgressWorker to the shown product and runs it only while
 * the view is attached to a window. setProduct stops the previous worker before replacing it.
 * Attaching starts the current worker and detaching stops it.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.util.AttributeSet;

public class ProductCoverView extends WebImageView {
    private static final String TAG = "ProductCoverView";
    private DownloadProgressWorker mProgressWorker;
    /**
     * Tracks window attachment, so setProduct knows whether to start the new worker at once or
     * leave that to onAttachedToWindow.
     */
    private boolean mAttached;

    public ProductCoverView(Context context) {
        super(context);
    }

    public ProductCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProductCoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setProduct(UserProfile profile, Product product) {
        // The old worker is stopped first, so a reused view never has two workers running.
        if (mProgressWorker != null) {
            mProgressWorker.stop();
        }

        mProgressWorker = new DownloadProgressWorker(profile, product, this);

        if (mAttached) {
            mProgressWorker.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        mAttached = true;

        if (mProgressWorker != null) {
            mProgressWorker.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mAttached = false;

        if (mProgressWorker != null) {
            mProgressWorker.stop();
        }
    }
}
