/*
 * Attached to a RecyclerView with addOnScrollListener; it acts on the one shared ImageLoader, so
 * pausing here holds back image loads for every view in the app, not only for this list.
 */
package com.milador.musicplayalong.common.widget;

import android.support.v7.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Pauses image loading while a list is dragged or settling and resumes it once the list is idle,
 * so decoding covers does not slow scrolling.
 */
public class ImageLoaderScrollControlListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        switch (newState) {
            case RecyclerView.SCROLL_STATE_DRAGGING:
            case RecyclerView.SCROLL_STATE_SETTLING:
                // Loads queued while paused wait and run after resume.
                ImageLoader.getInstance().pause();
                break;
            case RecyclerView.SCROLL_STATE_IDLE:
                ImageLoader.getInstance().resume();
                break;
            default:
                break;
        }
    }
}
