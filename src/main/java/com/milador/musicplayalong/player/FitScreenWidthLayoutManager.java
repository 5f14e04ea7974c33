/*
 * Shows a RecyclerView one page at a time, each page filling the width, and horizontal scrolling
 * turns pages instead of moving them. fillPages keeps at most three children: the page at
 * pagePosition, with its previous and next neighbours stacked above and below it. Every other
 * child is recycled. Horizontal deltas accumulate in scrollX, between minus and plus one page
 * width. turnPageByScroll maps that value to a slide of 0 to -90 per page, and checkScrollEnd
 * refills around the neighbour once a full width is reached. Vertical scrolling moves all children
 * through the page's extra height, and retainPage keeps the outgoing page drawn while it animates
 * away.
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

class FitScreenWidthLayoutManager extends RecyclerView.LayoutManager implements
        RecyclerView.SmoothScroller.ScrollVectorProvider,SheetRecyclerView.SheetLayoutManager{
    private static final String TAG = "FSWLayoutManager";
    /*
    当前页位置
     */
    private int pagePosition;
    /*
    下一次布局应该显示的页位置
     */
    private int pendingPagePosition = -1;
    /*
    翻页滚动距离
     */
    private int scrollX;
    /*
    竖直滚动距离
     */
    private int scrollY;

    /**
     * Stays -1 while no retained page is animating. retainPage sets it, and the animation end
     * listeners reset it, which lets the next fillPages recycle the retained page instead of
     * attaching it again.
     */
    private int retainingPagePosition = -1;
    /*
    当前页
     */
    private View page;
    /*
    后一页
     */
    private View nextPage;
    /*
    前一页
     */
    private View previousPage;
    /*
    需要滑走的页
     */
    private View retainingPage;

    /*
    含Margin和Padding的页尺寸
     */
    private int decoratedPageWidth, decoratedPageHeight;
    /*
    不含Margin和Padding的页尺寸
     */
    private int pageWidth, pageHeight;

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // A pending scrollToPosition target wins. Otherwise the page under the vertical centre is
        // kept, so a plain relayout stays on the same page.
        int position = findPagePosition();
        fillPages(position, recycler, state);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // With one child or none there is no neighbour to turn to.
        if (getChildCount() <= 1){
            return 0;
        }

        int scrollDistance = getTurnPageScrollDistance();

        // A turn in progress stays on its side. scrollX is clamped to [0, distance] when positive
        // and to [-distance, 0] when negative, so reversing stops at 0. Example with distance
        // 1000: scrollX 300 and dx -500 give 0, and scrollX 900 and dx 200 give 1000.
        if (scrollX > 0){
            if (scrollX + dx > scrollDistance){
                scrollX = scrollDistance;
            } else if (scrollX + dx < 0){
                scrollX = 0;
            } else {
                scrollX += dx;
            }
        } else if (scrollX < 0){
            if (scrollX + dx < -scrollDistance){
                scrollX = -scrollDistance;
            } else if (scrollX + dx > 0){
                scrollX = 0;
            } else {
                scrollX += dx;
            }
        } else {
            // From rest, dx picks the direction, and the turn is refused when no page exists that
            // way. The start is capped at one width, so dx 1200 becomes 1000.
            if (dx > 0 && nextPage == null){
                return 0;
            }

            if (dx < 0 && previousPage == null){
                return 0;
            }

            scrollX = dx;
            if (Math.abs(scrollX) > scrollDistance){
                scrollX = Integer.signum(dx) * scrollDistance;
            }
        }

        // Must run before turnPageByScroll. At exactly ±distance, the pages are refilled around
        // the neighbour and scrollX is reset to 0, so the new page is drawn at rest.
        checkScrollEnd(recycler, state);
        turnPageByScroll();

        return dx;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0){
            return 0;
        }

        // Scroll room is how far the page is taller than the view, and 0 when it fits. Example:
        // pageHeight 2400 and height 1920 give 480; with scrollY 400 and dy 200, only 80 is
        // consumed and scrollY ends at 480.
        int scrollDistance = Math.max(0, pageHeight - getHeight());
        int consume = 0;

        if (scrollY + dy > scrollDistance){
            consume = scrollDistance - scrollY;
            scrollY = scrollDistance;
        } else if (scrollY + dy < 0){
            consume = -scrollY;
            scrollY = 0;
        } else {
            consume = dy;
            scrollY += dy;
        }

        offsetChildrenVertical(-consume);
        return consume;
    }

    @Override
    public void scrollToPosition(int position) {
        // The target is stored and read once by findPagePosition in the next layout. Out-of-range
        // positions and the current one are ignored.
        if (position >= 0 && position < getItemCount()){
            if (position == pagePosition){
                return;
            } else {
                pendingPagePosition = position;
                requestLayout();
            }
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        if (position >= 0 && position < getItemCount()){
            if (position == pagePosition){
                return;
            }

            // Once the target view is laid out, the move is set to exactly one page width toward
            // it. It goes forward when the target is at or after pagePosition + 1, and lasts twice
            // the deceleration time for that distance.
            LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()){
                @Override
                protected void onTargetFound(View targetView, RecyclerView.State state, Action action) {
                    boolean scrollToNext = getPosition(targetView) >= (pagePosition + 1);

                    int distance = getTurnPageScrollDistance();
                    distance = scrollToNext ? distance : -distance;

                    int time = calculateTimeForDeceleration(Math.abs(distance));
                    if (time > 0){
                        action.update(distance, 0, time * 2, mDecelerateInterpolator);
                    }
                }
            };
            scroller.setTargetPosition(position);
            startSmoothScroll(scroller);
        }
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        if (getChildCount() == 0){
            return null;
        }

        // Only the sign is used: the vector points left or right along x toward the target.
        final int direction = targetPosition < pagePosition ? -1 : 1;

        Log.i(TAG,
                "compute scroll vector for position, position = " + targetPosition +
                ", current position = " + pagePosition);
        return new PointF(direction, 0);
    }

    View findSnapView() {
        if (page != null){
            return page;
        } else {
            return null;
        }
    }

    /**
     * Puts in out[0] the horizontal scroll that finishes or cancels the current turn; out[1] stays
     * 0. With distance 1000 and scrollX 300, the current page gives -300 and the next page gives
     * 700. With scrollX -300, the previous page gives -700.
     */
    int[] calculateDistanceToFinalSnap(@NonNull View targetView) {
        int[] out = new int[2];
        int distance = getTurnPageScrollDistance();

        if (targetView == page){
            if (Math.abs(scrollX) < distance){
                out[0] = -scrollX;
            }
        }

        if (targetView == nextPage){
            if (scrollX >= 0){
                out[0] = distance - scrollX;
            }
        }

        if (targetView == previousPage){
            if (scrollX <= 0){
                out[0] = -distance - scrollX;
            }
        }

        return out;
    }

    /**
     * A positive velocity completes a forward turn (next page) or cancels a backward one (current
     * page), and a negative velocity does the mirror. The method returns -1, the value of
     * RecyclerView.NO_POSITION, when no turn is in progress or the needed page is missing.
     */
    int findTargetSnapPosition(int velocityX) {
        if (velocityX == 0){
            return RecyclerView.NO_POSITION;
        }

        if (velocityX > 0){
            if (scrollX > 0 && nextPage != null){
                return getPosition(nextPage);
            } else if (scrollX < 0 && page != null){
                return getPosition(page);
            }
        }

        if (velocityX < 0){
            if (scrollX < 0 && previousPage != null){
                return getPosition(previousPage);
            } else if (scrollX > 0 && page != null){
                return getPosition(page);
            }
        }

        return -1;
    }

    @Override
    public List<Integer> getVisibleItemPosition() {
        final List<Integer> positions = new ArrayList<>();
        if (page != null && getPosition(page) != -1){
            positions.add(getPosition(page));
        }

        return positions;
    }

    @Override
    public int getNextPagePosition() {
        // Is -1 past the last item; with 10 items and pagePosition 9 there is no next page.
        if (pagePosition + 1 <= getItemCount() - 1){
            return pagePosition + 1;
        }

        return -1;
    }

    @Override
    public void retainPage(int pendingPageRetainingPosition, Rect drawRect, long duration) {
        // The current page leaves the normal set, so the next fillPages neither scraps nor reuses
        // it while it animates.
        retainingPage = page;
        page = null;

        if (retainingPage == null){
            return;
        }

        retainingPagePosition = pendingPageRetainingPosition;

        // Detaching and attaching again moves the view to the end of the child list, so it draws
        // above the other pages.
        detachView(retainingPage);
        attachView(retainingPage);

        // A PageView runs its own "SlashPage" animation from 0 to 1. Any other view is animated
        // through its clip bounds. Either way, the end listener clears retainingPagePosition and
        // requests a layout, so fillPages recycles the view.
        if (retainingPage instanceof PageView){
            final ObjectAnimator animator = ObjectAnimator.ofFloat((PageView)retainingPage, "SlashPage",
                    new float[]{0, 1});
            animator.setDuration(duration);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    retainingPagePosition = -1;
                    requestLayout();
                }
            });
        } else {
            clipPage(drawRect, duration);
        }
    }

    @Override
    public int getPreviousPagePosition() {
        if (pagePosition - 1 >= 0){
            return pagePosition - 1;
        }

        return -1;
    }

    private void checkScrollEnd(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrollDistance = getTurnPageScrollDistance();

        if (scrollX == scrollDistance){
            fillPages(pagePosition + 1, recycler, state);
            scrollX = 0;
        }

        if (scrollX == -scrollDistance){
            fillPages(pagePosition - 1, recycler, state);
            scrollX = 0;
        }
    }

    private View addViewFromRecycler(int position, RecyclerView.Recycler recycler,
                                     RecyclerView.State state) {
        // Positions outside the adapter give null, which leaves the first and last pages without a
        // previous or next page.
        if (position < 0  || position > state.getItemCount() - 1){
            return null;
        }

        final View view = recycler.getViewForPosition(position);
        addView(view);

        final Rect margin = new Rect();
        calculateItemDecorationsForChild(view, margin);

        // Each child is measured AT_MOST the view size minus item decorations.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0,
                getWidth() - margin.left - margin.right), View.MeasureSpec.AT_MOST);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0,
                getHeight() - margin.top - margin.bottom), View.MeasureSpec.AT_MOST);
        view.measure(widthSpec,heightSpec);

        decoratedPageWidth = getWidth();
        pageWidth = decoratedPageWidth - margin.left - margin.right;

        // Height follows the child's aspect ratio scaled to the full page width. Measured 500 x
        // 700 with pageWidth 1000 gives a scale of 1.4 and a pageHeight of 1400. Math.max keeps
        // the tallest value so far, so pageHeight never shrinks and all pages share it.
        float scale = (float) view.getMeasuredHeight() / view.getMeasuredWidth();
        pageHeight = Math.max(pageHeight, (int) (pageWidth * scale));
        decoratedPageHeight = pageHeight + margin.top + margin.bottom;

        return view;
    }

    /**
     * Positions only the views new to this layout; kept views keep their bounds. The current page
     * must be handled first, because the previous page ends at its top and the next page starts at
     * its bottom.
     */
    private void layoutPage(@NonNull List<View> newPages) {
        for (View page : newPages){
            if (page == this.page){
                layoutDecorated(this.page, 0, 0, 0 + decoratedPageWidth, 0 + decoratedPageHeight);
            } else if ((page == previousPage)){
                int previousPageTop = getDecoratedTop(this.page) - decoratedPageHeight;
                layoutDecorated(previousPage, 0, previousPageTop,
                        0 + decoratedPageWidth, previousPageTop + decoratedPageHeight);
            } else if (page == nextPage){
                int nextPageTop = getDecoratedBottom(this.page);
                layoutDecorated(this.nextPage, 0, nextPageTop,
                        0 + decoratedPageWidth, nextPageTop + decoratedPageHeight);
            }
        }
    }

    private void fillPages(int position, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The retained page is detached first so it is not collected below and scrapped with the
        // others.
        if (retainingPage != null){
            detachView(retainingPage);
        }

        //缓存之前的View用于比较更新之后的View是否需要重新布局
        final List<View> oldPages = new ArrayList<>();
        for (int index = 0; index < getChildCount(); index++){
            oldPages.add(getChildAt(index));
        }

        // oldPages is read before this call, because afterwards getChildCount is 0.
        detachAndScrapAttachedViews(recycler);

        //记录这次填充后需要布局的重新添加到Recycler的页
        List<View> addedPages = new ArrayList<>(3);

        // Adding next, then current, then previous sets the drawing order. The previous page draws
        // over the current page, which draws over the next page, so a page slid to -90 uncovers
        // the one beneath it.
        nextPage = addViewFromRecycler(position + 1, recycler, state);
        if (nextPage != null && !oldPages.contains(nextPage)){
            addedPages.add(nextPage);
        }

        page = addViewFromRecycler(position, recycler, state);
        if (page != null && !oldPages.contains(page)){
            // Inserted at index 0 so layoutPage places it before the neighbours.
            addedPages.add(0, page);
        }

        previousPage = addViewFromRecycler(position - 1, recycler, state);
        if (previousPage != null && !oldPages.contains(previousPage)){
            addedPages.add(previousPage);
        }

        pagePosition = position;

        layoutPage(addedPages);

        //将当前页的旧数据都重新添加到Recycler中
        for (View oldPage : oldPages){
            // Views from the last layout that are no longer one of the three pages go back to the
            // recycler.
            boolean addToRecycler = oldPage != previousPage && oldPage != page && oldPage != nextPage;
            if (addToRecycler){
                recycler.recycleView(oldPage);
            }
        }

        // While its animation runs, the retained page is attached again last, on top. When the
        // animation ends, its clip is cleared before it is recycled, so a reused view starts
        // unclipped.
        if (retainingPage != null){
            if (retainingPagePosition == -1){
                retainingPage.setClipBounds(null);
                recycler.recycleView(retainingPage);
                retainingPage = null;
            } else {
                attachView(retainingPage);
            }
        }
    }

    private int findPagePosition() {
        if (pendingPagePosition != -1){
            int pending = pendingPagePosition;
            pendingPagePosition = -1;

            Log.i(TAG, "find page position, pending page position = " + pending);
            return pending;
        }

        for (int index = 0; index < getChildCount(); index++){
            View currentPage = getChildAt(index);

            if (currentPage == retainingPage){
                continue;
            }

            // The child spanning the vertical midpoint is the current page. With height 1920 the
            // midpoint is 960: a page at top 0 and bottom 1400 matches, but the previous page,
            // ending at 0, does not. Without a match, such as on the first layout, the method
            // returns 0.
            int decorator = getHeight() / 2;
            if (getDecoratedTop(currentPage) <= decorator &&
                    getDecoratedBottom(currentPage) > decorator){
                Log.i(TAG, "find page position, center view position = " +
                        getPosition(currentPage));
                return getPosition(currentPage);
            }
        }

        Log.i(TAG, "find page position, position not found");
        return 0;
    }

    /**
     * A full turn takes one undecorated page width of horizontal scroll.
     */
    private int getTurnPageScrollDistance() {
        return pageWidth;
    }


    private void scrollPageVertically(int offset) {
        if (page != null){
            page.setTranslationY(-offset);
        }

        if (previousPage != null){
            previousPage.setTranslationY(-offset);
        }

        if (nextPage != null){
            nextPage.setTranslationY(-offset);
        }
    }

    private void turnPageByScroll(){
        turnPageView(nextPage, 0);
        // Forward turn: the current page slides from 0 to -90 as scrollX goes from 0 to the width,
        // so 250 of 1000 gives -22.5. The previous page is held at -90, and the next page lies
        // flat beneath.
        if (scrollX > 0) {
            turnPageView(previousPage, -90);
            int turnPageScrollSize = getTurnPageScrollDistance();
            if (scrollX < turnPageScrollSize) {
                float degree = -(scrollX * 90.0F / turnPageScrollSize);
                turnPageView(page, degree);
            } else {
                turnPageView(page, -90);
            }
        } else if (scrollX < 0) {
            turnPageView(page, 0);
            int turnPageScrollSize = getTurnPageScrollDistance();
            if (scrollX > -turnPageScrollSize) {
                float degree = -(90.0F - Math.abs(scrollX) * 90.0F / turnPageScrollSize);
                turnPageView(previousPage, degree);
            } else {
                turnPageView(previousPage, 0);
            }
        } else {
            turnPageView(page, 0);
            turnPageView(previousPage, -90);
        }

        // A page at exactly -90 is hidden. The next page is hidden while the current page lies
        // flat over it, and is shown as soon as the current page moves.
        if (page != null){
            int visibility = getTurnPageView(page) == -90 ? View.INVISIBLE : View.VISIBLE;
            page.setVisibility(visibility);
        }

        if (previousPage != null){
            int visibility = getTurnPageView(previousPage) == -90 ? View.INVISIBLE : View.VISIBLE;
            previousPage.setVisibility(visibility);
        }

        if (nextPage != null){
            if (page != null && getTurnPageView(page) == 0){
                nextPage.setVisibility(View.INVISIBLE);
            } else {
                nextPage.setVisibility(View.VISIBLE);
            }
        }
    }

    private void turnPageView(View v, float degree){
        if (v != null){
            if (v instanceof PageView){
                ((PageView) v).setSlidePage(degree);
            } else {
                // Views other than PageView are shifted by the same fraction of their width, so
                // -45 moves a view left by half its width.
                v.setTranslationX(v.getWidth() * degree / 90);
            }
        }
    }

    private float getTurnPageView(View v){
        if (v != null){
            if (v instanceof PageView){
                return ((PageView) v).getSlidePage();
            } else {
                // Converts the translation back to degrees using the layout width. A null view
                // reads as 0.
                return v.getTranslationX() * 90.0F / getWidth();
            }
        }

        return 0;
    }

    private void clipPage(Rect globalRect, long duration){
        Rect visibleRect = new Rect();
        retainingPage.getLocalVisibleRect(visibleRect);
        Rect visible = new Rect(visibleRect);

        // First narrows the retained page's clip from its locally visible area to globalRect, over
        // a quarter of duration.
        ObjectAnimator animator = ObjectAnimator.ofObject(retainingPage, "clipBounds", new RectEvaluator(), visible, globalRect);
        animator.setDuration(duration / 4);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();

        // Then, starting after the full duration, shrinks the rect to zero width over 150 ms by
        // moving its left edge onto its right. For example, (100, 200, 500, 600) ends as (500,
        // 200, 500, 600), and the end of this animation releases the page.
        Rect targetRect = new Rect(globalRect);
        targetRect.left = targetRect.right;
        ObjectAnimator animator1 = ObjectAnimator.ofObject(retainingPage, "clipBounds",
                new RectEvaluator(), globalRect, targetRect);
        animator1.setDuration(150);
        animator1.setStartDelay(duration);
        animator1.start();
        animator1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                retainingPagePosition = -1;
                requestLayout();
            }
        });
    }
}
