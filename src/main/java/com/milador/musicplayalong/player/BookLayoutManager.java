/*
 * Keeps up to three spreads attached at once (previous, current and next, two pages each) and
 * moves them with translationX instead of relaying them out while a drag is in progress. When
 * scrollX reaches a full width, the three spreads are rebuilt around the new current spread and
 * scrollX returns to 0. Jumps go through pendingPosition until the next layout, and smooth scrolls
 * travel one spread width per step. BookSnapHelper drives the snapping through findSnapView,
 * calculateDistanceToFinalSnap and findTargetSnapPosition, which all read the same scrollX and
 * spread lists.
 */
package com.milador.musicplayalong.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Landscape mode: two pages side by side like an open book, an even position on the left and the
 * next one on the right. A horizontal drag slides to the previous or next spread; scrollX stays
 * within [-width, width] and goes back to 0 after every full turn.
 */
class BookLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider, SheetRecyclerView.SheetLayoutManager {
    /**
     * Position of the left page of the spread shown; always even.
     */
    private int spreadPosition;
    /**
     * Set by scrollToPosition and consumed by the next onLayoutChildren.
     */
    private int pendingPosition = RecyclerView.NO_POSITION;
    /**
     * Offset of the turn in progress; positive values move toward the next spread.
     */
    private int scrollX;
    /**
     * Views of the current spread, left page first; when the item count is odd, the last spread
     * holds only its left page.
     */
    private final List<View> spread = new ArrayList<>();
    /**
     * Empty when no spread exists on that side, which is how scrolling and snapping know to stop
     * there.
     */
    private final List<View> previousSpread = new ArrayList<>();
    private final List<View> nextSpread = new ArrayList<>();

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int position;
        // Priority: a pending jump first, then the left page that is still attached, then the
        // stored spreadPosition.
        if (pendingPosition != RecyclerView.NO_POSITION) {
            position = pendingPosition;
            pendingPosition = RecyclerView.NO_POSITION;
        } else if (!spread.isEmpty() && getPosition(spread.get(0)) != RecyclerView.NO_POSITION) {
            position = getPosition(spread.get(0));
        } else {
            position = spreadPosition;
        }
        // With 7 items, position 9 becomes 6; with no items it becomes 0.
        if (position >= state.getItemCount()) {
            position = Math.max(0, state.getItemCount() - 1);
        }
        scrollX = 0;
        // Rounds down to an even position (5 becomes 4), and resetting scrollX discards any
        // partial turn.
        fillSpreads(position - position % 2, recycler, state);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth();
        // Nothing can scroll before the first layout or when nothing is shown.
        if (width == 0 || getChildCount() == 0) {
            return 0;
        }
        int newScrollX = scrollX + dx;
        // no spread on that side: the turn stops at the current one
        if (newScrollX > 0 && nextSpread.isEmpty()) {
            newScrollX = 0;
        }
        if (newScrollX < 0 && previousSpread.isEmpty()) {
            newScrollX = 0;
        }
        // With width 1000 and scrollX 800, a dx of 400 is clipped to 1000 and only 200 is reported
        // as consumed.
        newScrollX = Math.max(-width, Math.min(width, newScrollX));
        int consumed = newScrollX - scrollX;
        scrollX = newScrollX;

        if (scrollX == width) {
            scrollX = 0;
            // At scrollX == width the old next spread sits at translation 0, which is exactly
            // where the rebuilt current spread is drawn, so the switch causes no visible jump.
            fillSpreads(spreadPosition + 2, recycler, state);
        } else if (scrollX == -width) {
            scrollX = 0;
            fillSpreads(spreadPosition - 2, recycler, state);
        } else {
            offsetSpreads();
        }
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        if (position < 0 || position >= getItemCount()) {
            return;
        }
        // Targets within the current spread do nothing: with spreadPosition 4, position 5 maps to
        // 4 and returns here.
        if (position - position % 2 == spreadPosition) {
            return;
        }
        // Applied during the next layout rather than now, so the target is read against the item
        // count at layout time.
        pendingPosition = position;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        if (position < 0 || position >= getItemCount()) {
            return;
        }
        if (position - position % 2 == spreadPosition) {
            return;
        }
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected void onTargetFound(View targetView, RecyclerView.State state, Action action) {
                // one spread width towards the target
                boolean isForward = getPosition(targetView) >= spreadPosition + 2;
                // What remains of a full turn: with width 1000 and scrollX 200, a forward turn
                // gives 800 and a backward turn gives -1200, and scrollHorizontallyBy clips the
                // latter at -1000.
                int distance = isForward ? getWidth() - scrollX : -getWidth() - scrollX;
                int time = calculateTimeForDeceleration(Math.abs(distance));
                // Only a zero distance gives zero time, and the action is then left unchanged.
                if (time > 0) {
                    action.update(distance, 0, time, mDecelerateInterpolator);
                }
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        if (getChildCount() == 0) {
            return null;
        }
        // The smooth scroller uses only the sign: backward for targets before the current spread,
        // forward otherwise; null is returned before any layout.
        return new PointF(targetPosition < spreadPosition ? -1 : 1, 0);
    }

    @Override
    public List<Integer> getVisibleItemPosition() {
        List<Integer> positions = new ArrayList<>();
        for (View view : spread) {
            int position = getPosition(view);
            if (position != RecyclerView.NO_POSITION) {
                positions.add(position);
            }
        }
        return positions;
    }

    @Override
    public int getNextPagePosition() {
        // With 7 items, spread 4 gives 6, and spread 6 gives NO_POSITION.
        return spreadPosition + 2 <= getItemCount() - 1 ? spreadPosition + 2 : RecyclerView.NO_POSITION;
    }

    @Override
    public int getPreviousPagePosition() {
        return spreadPosition - 2 >= 0 ? spreadPosition - 2 : RecyclerView.NO_POSITION;
    }

    /**
     * The page being left fades with the slash animation of its page view.
     */
    @Override
    public void retainPage(int currentPosition, Rect wordRect, long flipDuration) {
        View view = findViewByPosition(currentPosition);
        if (view instanceof PageView) {
            // ObjectAnimator drives this by calling the view's setSlashPage(float) setter from 0
            // to 1.
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "SlashPage", 0, 1);
            animator.setDuration(flipDuration);
            animator.setInterpolator(new LinearInterpolator());
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The relayout after the fade places the spreads again.
                    requestLayout();
                }
            });
            animator.start();
        }
    }

    View findSnapView() {
        // The left page of the current spread stands for the whole spread.
        return spread.isEmpty() ? null : spread.get(0);
    }

    /**
     * With width 1000 and scrollX 300, snapping to the next spread gives 700, to the current one
     * -300.
     */
    int[] calculateDistanceToFinalSnap(@NonNull View targetView) {
        int[] out = new int[2];
        // For a view of any other spread, or one that lies against the direction of the turn, the
        // distance stays 0.
        if (spread.contains(targetView)) {
            out[0] = -scrollX;
        } else if (nextSpread.contains(targetView) && scrollX >= 0) {
            out[0] = getWidth() - scrollX;
        } else if (previousSpread.contains(targetView) && scrollX <= 0) {
            out[0] = -getWidth() - scrollX;
        }
        return out;
    }

    int findTargetSnapPosition(int velocityX) {
        // A fling completes a turn only when the drag already moved that way and a spread exists
        // there; any other fling with a turn open settles back on the current spread.
        if (velocityX > 0 && scrollX > 0 && !nextSpread.isEmpty()) {
            return getPosition(nextSpread.get(0));
        }
        if (velocityX < 0 && scrollX < 0 && !previousSpread.isEmpty()) {
            return getPosition(previousSpread.get(0));
        }
        if (velocityX != 0 && scrollX != 0 && !spread.isEmpty()) {
            return getPosition(spread.get(0));
        }
        // Returned when scrollX is 0 or velocity is 0; there is then nothing to settle.
        return RecyclerView.NO_POSITION;
    }

    private void fillSpreads(int position, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Every view is scrapped and re-added, so each fill rebuilds all three spreads from the
        // recycler.
        detachAndScrapAttachedViews(recycler);
        // A negative target clamps to the first spread.
        spreadPosition = Math.max(0, position);
        // Position -2 returns early in addSpread, leaving previousSpread empty at the start.
        addSpread(spreadPosition - 2, previousSpread, recycler, state);
        addSpread(spreadPosition, spread, recycler, state);
        addSpread(spreadPosition + 2, nextSpread, recycler, state);
        offsetSpreads();
    }

    private void addSpread(int position, List<View> pages, RecyclerView.Recycler recycler, RecyclerView.State state) {
        pages.clear();
        if (position < 0) {
            return;
        }
        // Each page gets at most half the width, including its decoration insets.
        int halfWidth = getWidth() / 2;
        for (int i = 0; i < 2; i++) {
            // Stops at the last item, so the final spread may have only a left page.
            if (position + i > state.getItemCount() - 1) {
                break;
            }
            View view = recycler.getViewForPosition(position + i);
            addView(view);
            Rect decoration = new Rect();
            calculateItemDecorationsForChild(view, decoration);
            // AT_MOST lets a page be narrower than half; the left page is then aligned against the
            // centre line.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0,
                    halfWidth - decoration.left - decoration.right), View.MeasureSpec.AT_MOST);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0,
                    getHeight() - decoration.top - decoration.bottom), View.MeasureSpec.AT_MOST);
            view.measure(widthSpec, heightSpec);
            int width = view.getMeasuredWidth() + decoration.left + decoration.right;
            int height = view.getMeasuredHeight() + decoration.top + decoration.bottom;
            // the left page ends at the centre line, the right page starts there
            int left = i == 0 ? halfWidth - width : halfWidth;
            // Centred vertically: an 800-pixel page in a 1000-pixel view gets top 100.
            int top = (getHeight() - height) / 2;
            layoutDecorated(view, left, top, left + width, top + height);
            pages.add(view);
        }
    }

    private void offsetSpreads() {
        int width = getWidth();
        for (View view : previousSpread) {
            // With width 1000 and scrollX 300, the previous spread sits at -1300, the current one
            // at -300 and the next at 700.
            view.setTranslationX(-width - scrollX);
        }
        for (View view : spread) {
            view.setTranslationX(-scrollX);
        }
        for (View view : nextSpread) {
            view.setTranslationX(width - scrollX);
        }
    }
}
