/*
 * Shows one adapter item at a time as a page that the user turns with a horizontal scroll. Only
 * the current page and its two neighbours are attached, and all of them share one centred
 * rectangle. Scrolling builds up scrollX, kept within one page width either way, and
 * turnPageByScroll turns that value into a turn of 0 to -90 for the current or previous page. When
 * scrollX reaches a full width, checkScrollEnd refills the pages around the neighbour and sets
 * scrollX back to 0. retainPage keeps the outgoing page attached across later layouts until its
 * exit animation ends and a new layout recycles it.
 */
package com.milador.musicplayalong.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.RectEvaluator;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

class SinglePageLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider, SheetRecyclerView.SheetLayoutManager {
    private static final String TAG = "SPLayoutManager";
    private View page;
    /**
     * Set by retainPage; fillPages keeps it apart from the three-page refill and re-attaches it
     * after each layout until its animation has ended.
     */
    private View retainingPage;
    private View previousPage;
    private View nextPage;
    /**
     * Positive while turning towards the next page and negative while turning back; it stays
     * within plus or minus pageWidth and is 0 at rest.
     */
    private int scrollX;
    /**
     * Set by scrollToPosition and read only once by findPagePosition; -1 is the same value as
     * RecyclerView.NO_POSITION.
     */
    private int pendingPagePosition = -1;
    private int retainingPagePosition = -1;
    private int pagePosition;
    /**
     * Both sizes only grow, since layoutPage keeps the largest page measured so far; pageWidth is
     * also the distance of one full turn.
     */
    private int pageWidth;
    private int pageHeight;

    int getPageHeight() {
        return pageHeight;
    }

    int getPageWidth() {
        return pageWidth;
    }

    View findSnapView() {
        if (page != null) return page;
        return null;
    }

    /**
     * Gives the scroll still needed to settle on the target. With pageWidth 800 and scrollX 300,
     * the current page needs -300 to fall back and the next page needs 500 to finish. With scrollX
     * -300, the previous page needs -500. Any other pairing returns 0.
     */
    int[] calculateDistanceToFinalSnap(@NonNull View targetView) {
        int scrollDistance = getTurnPageScrollDistance();
        int[] snapDistance = new int[2];
        if (targetView == page && Math.abs(scrollX) < scrollDistance) {
            snapDistance[0] = -scrollX;
        }

        if (targetView == nextPage && scrollX >= 0) {
            snapDistance[0] = scrollDistance - scrollX;
        }

        if (targetView == previousPage && scrollX <= 0) {
            snapDistance[0] = -scrollDistance - scrollX;
        }
        return snapDistance;
    }

    /**
     * A fling finishes a partial turn in its own direction or undoes a turn in the other
     * direction. Zero velocity, or a fling while scrollX is 0, gives NO_POSITION.
     */
    int findTargetSnapPosition(int velocityX) {
        if (velocityX != 0) {
            if (velocityX > 0) {
                if (scrollX > 0 && nextPage != null) {
                    return getPosition(nextPage);
                } else if (scrollX < 0 && page != null) {
                    return getPosition(page);
                }
            }
            if (velocityX < 0) {
                if (scrollX < 0 && previousPage != null) {
                    return getPosition(previousPage);
                } else if (scrollX > 0 && page != null) {
                    return getPosition(page);
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    public List<Integer> getVisibleItemPosition() {
        ArrayList<Integer> list = new ArrayList<>();
        if (page != null && getPosition(page) != RecyclerView.NO_POSITION) {
            list.add(getPosition(page));
        }
        return list;
    }

    @Override
    public int getNextPagePosition() {
        // With 10 items and pagePosition 9, 10 is past the last index 9, so the result is
        // NO_POSITION.
        return pagePosition + 1 <= getItemCount() - 1 ? pagePosition + 1 : RecyclerView.NO_POSITION;
    }

    @Override
    public void retainPage(int pagePosition, Rect clipRect, long duration) {
        // page is cleared before the null check, so it is null afterwards even when nothing was
        // retained.
        retainingPage = page;
        page = null;
        if (retainingPage == null) return;
        retainingPagePosition = pagePosition;
        // Detaching and re-attaching moves the view to the end of the child list.
        detachView(retainingPage);
        attachView(retainingPage);
        if (retainingPage instanceof PageView) {
            ObjectAnimator animator = ObjectAnimator.ofFloat((PageView) retainingPage, "SlashPage", 0, 1);
            animator.setDuration(duration);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();
            // When the animation ends, retainingPagePosition is cleared and a layout is requested,
            // so the next fillPages recycles the retained view.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    retainingPagePosition = RecyclerView.NO_POSITION;
                    requestLayout();
                }
            });
        } else clipPage(clipRect, duration);
    }

    @Override
    public int getPreviousPagePosition() {
        // On the first page, position 0, this gives NO_POSITION.
        return pagePosition - 1 >= 0 ? pagePosition - 1 : RecyclerView.NO_POSITION;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // turnPageByScroll runs after the refill so that the current scrollX is applied to the
        // views just laid out.
        fillPages(findPagePosition(), recycler, state);
        turnPageByScroll();
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // With fewer than two attached children there is nothing to turn, so no scroll is used.
        if (getChildCount() <= 1) return 0;
        int scrollDistance = getTurnPageScrollDistance();

        // Once a turn has begun, scrollX is clamped on its own side of zero. With pageWidth 800,
        // scrollX 50 and dx -80, scrollX stops at 0 instead of -30, so one step cannot jump from a
        // forward turn to a backward one.
        if (scrollX > 0) {
            if (scrollX + dx > scrollDistance) scrollX = scrollDistance;
            else if (scrollX + dx < 0) scrollX = 0;
            else scrollX += dx;
        } else if (scrollX < 0) {
            if (scrollX + dx < -scrollDistance) scrollX = -scrollDistance;
            else if (scrollX + dx > 0) scrollX = 0;
            else scrollX += dx;
        } else {
            // At rest, scrolling towards a neighbour that doesn't exist uses nothing, so the first
            // and last pages can't be turned past the ends.
            if (dx > 0 && nextPage == null) return 0;
            if (dx < 0 && previousPage == null) return 0;
            scrollX = dx;
            // A single large step is capped at one page: dx 1000 with pageWidth 800 gives 800, and
            // checkScrollEnd then completes the turn.
            if (Math.abs(scrollX) > scrollDistance) scrollX = Integer.signum(dx) * scrollDistance;
        }

        checkScrollEnd(recycler, state);
        turnPageByScroll();
        return dx;
    }

    @Override
    public void scrollToPosition(int position) {
        if (position < 0 || position >= getItemCount()) return;
        if (position == pagePosition) return;
        // The jump happens on the next layout through findPagePosition, without animation.
        pendingPagePosition = position;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        if (position < 0 || position >= getItemCount()) return;
        if (position == pagePosition) return;
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected void onTargetFound(View targetView, RecyclerView.State state,
                    RecyclerView.SmoothScroller.Action action) {
                // Turns a single page towards the target, forward or backward
                boolean isForward = SinglePageLayoutManager.this.getPosition(targetView) >= pagePosition + 1;
                int distance = getTurnPageScrollDistance();
                if (!isForward) distance = -distance;
                // The time comes from the scroller's deceleration for one page width and is
                // doubled. No action is issued when that time is 0.
                int time = calculateTimeForDeceleration(Math.abs(distance));
                if (time > 0) action.update(distance, 0, time * 2, mDecelerateInterpolator);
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
        // Only the x axis is used: -1 for an earlier position and 1 otherwise, including the
        // current one.
        final int direction = targetPosition < pagePosition ? -1 : 1;
        Log.i(TAG, "compute scroll vector for position, position = " + targetPosition
                + ", current position = " + pagePosition);
        return new PointF(direction, 0);
    }

    private void checkScrollEnd(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrollDistance = getTurnPageScrollDistance();

        // The clamping in scrollHorizontallyBy makes a finished turn land exactly on plus or minus
        // the page width. The pages are then rebuilt around the neighbour, and the next gesture
        // starts at rest.
        if (scrollX == scrollDistance) {
            fillPages(pagePosition + 1, recycler, state);
            scrollX = 0;
        }

        if (scrollX == -scrollDistance) {
            fillPages(pagePosition - 1, recycler, state);
            scrollX = 0;
        }
    }

    private View addViewFromRecycler(int position, RecyclerView.Recycler recycler, RecyclerView.State state) {
        View view = null;
        // Positions outside the adapter give null, which leaves a missing neighbour at either end
        // as null.
        if (position < 0 || position > state.getItemCount() - 1) return null;
        // If getViewForPosition throws, null is returned. If addView throws, the view already
        // obtained is still returned.
        try {
            view = recycler.getViewForPosition(position);
            addView(view);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

    private void layoutPage(View view) {
        if (view == null) return;
        Rect decorationRect = new Rect();
        calculateItemDecorationsForChild(view, decorationRect);

        // Pages are measured AT_MOST the space left after decorations, with negative sizes clamped
        // to 0.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0,
                getWidth() - decorationRect.left - decorationRect.right), View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0,
                getHeight() - decorationRect.top - decorationRect.bottom), View.MeasureSpec.AT_MOST);
        view.measure(widthSpec, heightSpec);
        pageWidth = Math.max(pageWidth, view.getMeasuredWidth());
        pageHeight = Math.max(pageHeight, view.getMeasuredHeight());
        // leftOffset centres the page: width 1080, page 800 and no decorations give 140.
        int leftOffset = (getWidth() - pageWidth - decorationRect.left - decorationRect.right) / 2;
        int topOffset = (getHeight() - pageHeight - decorationRect.top - decorationRect.bottom) / 2;
        layoutDecorated(view, leftOffset, topOffset, leftOffset + pageWidth
                        + decorationRect.left + decorationRect.right,
                topOffset + pageHeight + decorationRect.top + decorationRect.bottom);

        // The pivot is on the left edge at mid-height, so any rotation or scale of the view turns
        // about its left edge.
        view.setCameraDistance(getWidth() * 10);
        view.setPivotX(0);
        view.setPivotY(pageHeight / 2);
    }

    private void fillPages(int position, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The retained page is detached first so that it isn't scrapped and recycled along with
        // the other children.
        if (retainingPage != null) detachView(retainingPage);
        // The old children are noted before scrapping so that any not reused as one of the three
        // new pages can be recycled afterwards.
        List<View> attachViews = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++)
            attachViews.add(getChildAt(i));
        detachAndScrapAttachedViews(recycler);
        nextPage = addViewFromRecycler(position + 1, recycler, state);
        page = addViewFromRecycler(position, recycler, state);
        previousPage = addViewFromRecycler(position - 1, recycler, state);
        this.pagePosition = position;

        for (View view : attachViews) {
            boolean isAdjacentView = view == previousPage || view == page || view == nextPage;
            if (!isAdjacentView) recycler.recycleView(view);
        }

        layoutPage(nextPage);
        layoutPage(page);
        layoutPage(previousPage);

        if (retainingPage != null) {
            try {
                // Once its animation has cleared retainingPagePosition, the retained page loses
                // its clip and is recycled. Until then it is attached again, after the new pages.
                if (retainingPagePosition == RecyclerView.NO_POSITION) {
                    retainingPage.setClipBounds(null);
                    recycler.recycleView(retainingPage);
                    retainingPage = null;
                } else attachView(retainingPage);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private int findPagePosition() {
        // A pending jump takes priority and is used only once. Otherwise the current page's
        // adapter position is kept, and with no page the layout starts at 0.
        if (pendingPagePosition != RecyclerView.NO_POSITION) {
            int position = pendingPagePosition;
            pendingPagePosition = RecyclerView.NO_POSITION;
            return position;
        }
        if (page != null && getPosition(page) != RecyclerView.NO_POSITION) return getPosition(page);
        else return 0;
    }

    private int getTurnPageScrollDistance() {
        return pageWidth;
    }

    private void turnPageByScroll() {
        // The next page is never turned, and the current and previous pages are turned over it.
        turnPageView(nextPage, 0);

        // With pageWidth 800 and scrollX 200, the current page turns -22.5 while the previous page
        // stays at -90.
        if (scrollX > 0) {
            turnPageView(previousPage, -90);

            int scrollDistance = getTurnPageScrollDistance();
            if (scrollX < scrollDistance) {
                float angle = (float) scrollX * 90 / scrollDistance;
                turnPageView(page, -angle);
            } else turnPageView(page, -90);
        } else if (scrollX < 0) {
            turnPageView(page, 0);

            int scrollDistance = getTurnPageScrollDistance();
            if (scrollX > -scrollDistance) {
                float angle = 90 - (float) Math.abs(scrollX) * 90 / scrollDistance;
                turnPageView(previousPage, -angle);
            } else turnPageView(previousPage, 0);
        } else {
            turnPageView(page, 0);
            turnPageView(previousPage, -90);
        }

        // A page at -90 is hidden, and the next page is hidden while the current page is at 0.
        if (page != null) page.setVisibility(getTurnPageView(page) == -90 ? View.INVISIBLE : View.VISIBLE);
        if (previousPage != null) previousPage.setVisibility(getTurnPageView(previousPage) == -90
                ? View.INVISIBLE : View.VISIBLE);
        if (nextPage != null) {
            if (page != null && getTurnPageView(page) == 0)
                nextPage.setVisibility(View.INVISIBLE);
            else nextPage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A PageView gets the angle through setSlidePage. Any other view is shifted by its width times
     * angle/90, so width 800 at -45 moves it -400.
     */
    private void turnPageView(View view, float rotateY) {
        if (view != null) {
            if (view instanceof PageView) ((PageView) view).setSlidePage(rotateY);
            else view.setTranslationX((float) view.getWidth() * rotateY / 90);
        }
    }

    private float getTurnPageView(View view) {
        if (view != null) {
            if (view instanceof PageView) return ((PageView) view).getSlidePage();
            // Turns translationX back into an angle, using the layout manager's width.
            return view.getTranslationX() * 90 / getWidth();
        }
        return 0;
    }

    /**
     * First the clip goes from the part of the retained page now visible to clipRect, over a
     * quarter of the duration. After a delay of the full duration, the clip shrinks to zero width
     * at clipRect's right edge over 150 ms. With duration 400, the first stage runs for 100 ms,
     * the clip holds until 400 ms and then closes by 550 ms.
     */
    private void clipPage(Rect clipRect, long duration) {
        Rect visibleRect = new Rect();
        retainingPage.getLocalVisibleRect(visibleRect);
        Rect fromRect = new Rect(visibleRect);

        ObjectAnimator leftAnimator = ObjectAnimator.ofObject(retainingPage, "clipBounds", new RectEvaluator(),
                fromRect, clipRect);
        leftAnimator.setDuration(duration / 4);
        leftAnimator.setInterpolator(new LinearInterpolator());
        leftAnimator.start();

        Rect animatorToRect = new Rect(clipRect);
        animatorToRect.left = animatorToRect.right;
        ObjectAnimator rightAnimator = ObjectAnimator.ofObject(retainingPage, "clipBounds", new RectEvaluator(),
                clipRect, animatorToRect);
        rightAnimator.setDuration(150);
        rightAnimator.setStartDelay(duration);
        rightAnimator.start();
        rightAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                retainingPagePosition = RecyclerView.NO_POSITION;
                requestLayout();
            }
        });
    }

}
