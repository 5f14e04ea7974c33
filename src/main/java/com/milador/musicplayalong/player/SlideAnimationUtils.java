/*
 * Static helpers that show, slide away or remove a RecyclerView by animating its vertical
 * translation over 250 ms. Each call first cancels any running animation, so the latest call
 * decides the final position.
 */
package com.milador.musicplayalong.player;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Slides the older player's playlist strip in and out from the bottom edge.
 */
class SlideAnimationUtils {
    private static final long DURATION = 250;

    static void expand(RecyclerView view, boolean animate) {
        // The strip is made visible before the animation, so it is seen sliding back to its
        // laid-out place.
        view.setVisibility(View.VISIBLE);
        view.animate().cancel();
        if (animate) {
            view.animate().translationY(0).setDuration(DURATION).start();
        } else {
            view.setTranslationY(0);
        }
    }

    /**
     * Moves the strip down by its own height; before the first layout it is simply hidden.
     */
    static void collapse(final RecyclerView view, boolean animate) {
        view.animate().cancel();
        int height = view.getHeight();
        // A height of 0 gives no distance to slide, so the strip is made invisible instead; it
        // still keeps its layout space, unlike hide.
        if (height == 0) {
            view.setVisibility(View.INVISIBLE);
            return;
        }
        if (animate) {
            view.animate().translationY(height).setDuration(DURATION).start();
        } else {
            view.setTranslationY(height);
        }
    }

    static void hide(RecyclerView view) {
        view.animate().cancel();
        // GONE also removes it from layout, so the surrounding views take its space.
        view.setVisibility(View.GONE);
    }
}
