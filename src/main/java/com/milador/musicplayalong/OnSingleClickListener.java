/*
 * Guards click handling against double taps by comparing each click's time with one static
 * timestamp shared by every subclass and wrapped listener; subclasses put their work in
 * onSingleClick.
 */
package com.milador.musicplayalong;

import android.util.Log;
import android.view.View;

/**
 * A click listener that drops a click coming within MIN_CLICK_INTERVAL ms of the last one. The
 * time of the last click is shared by every instance, so a quick second tap on another guarded
 * view is dropped too.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {
    private static final String TAG = "OnSingleClickListener";
    public static final long MIN_CLICK_INTERVAL = 200;

    /**
     * Starts at 0, so the first click after launch always passes.
     */
    public static long mLastClickTime;

    public abstract void onSingleClick(View v);

    @Override
    public final void onClick(View v) {
        long clickTime = System.currentTimeMillis();
        long lastClickTime = mLastClickTime;
        // The time is stored even for a dropped click. Taps at 0, 150 and 300 ms therefore pass
        // only the first, because each later tap comes 150 ms after the one before.
        mLastClickTime = clickTime;
        if (clickTime - lastClickTime < MIN_CLICK_INTERVAL) {
            Log.d(TAG, "onClick Clicked too quickly: ignored");
            return;
        }
        onSingleClick(v);
    }

    /**
     * Guards a plain click listener.
     */
    public static OnSingleClickListener wrap(final View.OnClickListener listener) {
        return new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                listener.onClick(v);
            }
        };
    }
}
