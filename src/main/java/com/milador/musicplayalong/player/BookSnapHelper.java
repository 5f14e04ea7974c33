/*
 * Routes each SnapHelper hook to whichever of the three sheet layout managers is attached, chosen
 * by instanceof. The framework calls findTargetSnapPosition when a fling starts, and findSnapView
 * followed by calculateDistanceToFinalSnap when scrolling comes to rest, so all three calls must
 * read the same turn state in the manager.
 */
package com.milador.musicplayalong.player;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.view.View;

/**
 * Settles a page turn of the sheet layout managers: a partial turn snaps forward or back, and a
 * fling completes or cancels it. The layout manager in use knows its turn state.
 */
class BookSnapHelper extends SnapHelper {

    BookSnapHelper(Context context) {
    }

    @Nullable
    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        // A subclass of one of these managers would take that manager's branch, since the checks
        // run in this order.
        if (layoutManager instanceof SinglePageLayoutManager) {
            return ((SinglePageLayoutManager) layoutManager).calculateDistanceToFinalSnap(targetView);
        }
        if (layoutManager instanceof FitScreenWidthLayoutManager) {
            return ((FitScreenWidthLayoutManager) layoutManager).calculateDistanceToFinalSnap(targetView);
        }
        if (layoutManager instanceof BookLayoutManager) {
            return ((BookLayoutManager) layoutManager).calculateDistanceToFinalSnap(targetView);
        }
        // For any other layout manager the distance is zero, so no snap scroll follows.
        return new int[2];
    }

    @Nullable
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof SinglePageLayoutManager) {
            return ((SinglePageLayoutManager) layoutManager).findSnapView();
        }
        if (layoutManager instanceof FitScreenWidthLayoutManager) {
            return ((FitScreenWidthLayoutManager) layoutManager).findSnapView();
        }
        if (layoutManager instanceof BookLayoutManager) {
            return ((BookLayoutManager) layoutManager).findSnapView();
        }
        // With no view, no settle scroll follows when scrolling stops.
        return null;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        if (layoutManager instanceof SinglePageLayoutManager) {
            return ((SinglePageLayoutManager) layoutManager).findTargetSnapPosition(velocityX);
        }
        if (layoutManager instanceof FitScreenWidthLayoutManager) {
            return ((FitScreenWidthLayoutManager) layoutManager).findTargetSnapPosition(velocityX);
        }
        if (layoutManager instanceof BookLayoutManager) {
            return ((BookLayoutManager) layoutManager).findTargetSnapPosition(velocityX);
        }
        // NO_POSITION makes SnapHelper leave the fling to the normal scroller, and snapping
        // happens after it stops.
        return RecyclerView.NO_POSITION;
    }
}
