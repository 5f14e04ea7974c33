/*
 * Shows a horizontal, endlessly repeating carousel of banner images with a row of page-indicator
 * dots, and advances it by one item every AUTO_SCROLL_INTERVAL milliseconds. setListData gives the
 * banners to the inner adapter, which reports a huge item count and maps each adapter position
 * back onto the list with a modulo. It then scrolls to a middle position that maps to the first
 * banner. A PagerSnapHelper snaps flings to one item, using a custom target rule on tablets. Each
 * return to scroll-idle refreshes the dots and restarts the auto-scroll timer, which runs only
 * while the view is attached, and taps reach the registered OnClickListener with the list id and
 * the banner's index.
 */
package com.milador.musicplayalong.common.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity3.SpecialBanner;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class FeatureBannerListView extends FrameLayout {
    private RecyclerView listView;
    /**
     * Holds the banners being shown. setListData stores the caller's list reference here, or
     * clears the current list in place when it is given null.
     */
    private List<SpecialBanner> bannerList = new ArrayList<>();
    /**
     * An opaque id that is passed back unchanged with every click.
     */
    private long listId;
    private OnClickListener clickListener;
    /**
     * Delay in milliseconds for postDelayed, so the carousel advances every 8 seconds.
     */
    private static final int AUTO_SCROLL_INTERVAL = 8000;
    /**
     * Advances one item past the first fully visible one, but only while the list is idle, so a
     * drag or a running fling is not interrupted. It always reposts itself, so one post keeps the
     * loop alive until removeCallbacks stops it.
     */
    private final Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) listView.getLayoutManager();
            int firstVisibleItem = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no item fits
            // fully, for example with an empty list. That tick is skipped, but the repost below
            // still happens.
            if (firstVisibleItem >= 0) {
                if (listView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    listView.smoothScrollToPosition(firstVisibleItem + 1);
                }
            }
            postDelayed(this, AUTO_SCROLL_INTERVAL);
        }
    };


    public FeatureBannerListView(Context context) {
        super(context);
        init(context);
    }

    public FeatureBannerListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors run this. It inflates the layout into this frame, then wires the
     * RecyclerView's layout manager, adapter, spacing decoration, snapping and scroll listener.
     */
    private void init(Context context) {
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.feature_banner_list_view, this, true);

        listView = (RecyclerView) findViewById(R.id.banner_list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        listView.setLayoutManager(layoutManager);
        ListAdapter adapter = new ListAdapter();
        listView.setAdapter(adapter);
        if (AppUtils.isTablet(getContext())) {
            listView.addItemDecoration(new SpaceDividerDecoration(0, 2, 0));
        } else {
            listView.addItemDecoration(new SpaceDividerDecoration(0, 0, 0));
        }


        // On tablets several banners are visible, so snap to the neighbour of the centered one.
        PagerSnapHelper pagerSnapHelper = (AppUtils.isTablet(getContext()) ? new PagerSnapHelper() {
            private OrientationHelper orientationHelper;
            private RecyclerView.LayoutManager layoutManager;

            @Override
            public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
                // With no items there is nothing to snap to. Returning NO_POSITION lets the fling
                // run without snapping.
                if (layoutManager.getItemCount() == 0) {
                    return RecyclerView.NO_POSITION;
                }
                final OrientationHelper helper = getOrientationHelper(layoutManager);
                // The center line in pixels, taken as half of getEnd (the width minus the end
                // padding).
                final int center = helper.getEnd() / 2;
                View closestChild = null;
                // A positive velocityX is a fling toward later items. The code picks the child
                // whose center is nearest to the left of the center line and targets the item
                // after it. Example: child centers at 100, 400 and 700 with a center line at 450
                // give distances 350 and 50, so the 400 child wins and its position plus one is
                // returned.
                if (velocityX > 0) {
                    int minDistance = Integer.MAX_VALUE;
                    for (int i = 0; i < layoutManager.getChildCount(); ++i) {
                        final View child = layoutManager.getChildAt(i);
                        final int childStart = helper.getDecoratedStart(child);
                        final int childCenter = childStart + helper.getDecoratedMeasurement(child) / 2;
                        final int distance = center - childCenter;
                        if (distance > 0 && distance < minDistance) {
                            minDistance = distance;
                            closestChild = child;
                        }
                    }
                    // A child centered exactly on the line has distance 0 and is never chosen.
                    // When no child lies left of center, the fling is not snapped.
                    if (closestChild == null) {
                        return RecyclerView.NO_POSITION;
                    }
                    return layoutManager.getPosition(closestChild) + 1;
                } else {
                    // A zero or negative velocity picks the nearest child whose center lies right
                    // of the line and targets the item before it. With the same centers, the 700
                    // child (distance 250) wins, and the result is its position minus one, which
                    // is the 400 child.
                    int minDistance = Integer.MAX_VALUE;
                    for (int i = 0; i < layoutManager.getChildCount(); ++i) {
                        final View child = layoutManager.getChildAt(i);
                        final int childStart = helper.getDecoratedStart(child);
                        final int childCenter = childStart + helper.getDecoratedMeasurement(child) / 2;
                        final int distance = childCenter - center;
                        if (distance > 0 && distance < minDistance) {
                            minDistance = distance;
                            closestChild = child;
                        }
                    }
                    if (closestChild == null) {
                        return RecyclerView.NO_POSITION;
                    }
                    return layoutManager.getPosition(closestChild) - 1;
                }
            }

            private OrientationHelper getOrientationHelper(RecyclerView.LayoutManager layoutManager) {
                if (orientationHelper == null || this.layoutManager != layoutManager) {
                    orientationHelper = OrientationHelper.createHorizontalHelper(layoutManager);
                }
                return orientationHelper;
            }
        } : new PagerSnapHelper());
        pagerSnapHelper.attachToRecyclerView(listView);

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The check is done only on reaching idle, so the dots read the settled position.
                // Removing the runnable before reposting keeps a single pending auto-scroll, so
                // the 8-second wait restarts after every manual or automatic scroll.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updatePageIndicator();
                    removeCallbacks(autoScrollRunnable);
                    postDelayed(autoScrollRunnable, AUTO_SCROLL_INTERVAL);
                }
            }
        });

        AppUtils.isDebuggable(getContext());
    }

    /**
     * Converts using the system display density and truncates the result, e.g. 450dp at density
     * 2.0 gives 900 px.
     */
    private int dpToPx(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Casts the context to Activity to reach the window manager, so this view's context must be an
     * Activity. Returns the display width in pixels.
     */
    private int getScreenWidth() {
        DisplayMetrics outMetrics = new DisplayMetrics ();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the auto-scroll loop on attach. onDetachedFromWindow removes it, so the runnable
        // stops touching the list once the view is detached.
        postDelayed(autoScrollRunnable, AUTO_SCROLL_INTERVAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(autoScrollRunnable);
    }


    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setListId(long listId) {
        this.listId = listId;
    }

    /**
     * After notifying the adapter, the dots are rebuilt and the list jumps, without animation, to
     * a middle position that binds the first banner.
     */
    public void setListData(List<SpecialBanner> bannerList) {
        if (bannerList != null) {
            this.bannerList = bannerList;
        } else {
            this.bannerList.clear();
        }
        listView.getAdapter().notifyDataSetChanged();

        updatePageIndicator();
        LinearLayoutManager layoutManager = (LinearLayoutManager) listView.getLayoutManager();
        // Start in the middle of the endless list at the first banner so it can scroll both ways.
        int startPosition = (this.bannerList != null && !this.bannerList.isEmpty()) ? (Integer.MAX_VALUE / 2 % this.bannerList.size()) : 0;

        // Example with 4 banners: MAX_VALUE / 2 is 1073741823, which leaves 3 when divided by 4.
        // The target is therefore 1073741820, and onBindViewHolder maps it to 1073741820 % 4 = 0,
        // the first banner.
        if (AppUtils.isTablet(getContext())) {
            // On tablets the item is placed with a left offset of half of the screen width minus
            // 450dp. For example, a 1600 px screen at density 2.0 gives (1600 - 900) / 2 = 350 px.
            layoutManager.scrollToPositionWithOffset(Integer.MAX_VALUE / 2 - startPosition, (getScreenWidth() - dpToPx(450))/2);
        } else {
            layoutManager.scrollToPosition(Integer.MAX_VALUE / 2 - startPosition);
        }
    }

    /**
     * Returns true when the two lists differ in presence or size, or when any element at the same
     * index differs in title, content, image URL, type or store id. TextUtils.equals treats two
     * nulls as equal. The comparison goes by index, so the same banners in a new order count as a
     * change.
     */
    public boolean isDataListChanged(List<SpecialBanner> bannerList) {
        if (this.bannerList == null && bannerList != null) {
            return true;
        } else if (this.bannerList != null && bannerList == null) {
            return true;
        } else if (this.bannerList == null && bannerList == null) {
            return false;
        } else if (this.bannerList.size() != bannerList.size()) {
            return true;
        } else {
            for (int i = 0; i < this.bannerList.size(); i++) {
                SpecialBanner item1 = this.bannerList.get(i);
                SpecialBanner item2 = bannerList.get(i);
                if (!TextUtils.equals(item1.getTitle(), item2.getTitle())) {
                    return true;
                } else if (!TextUtils.equals(item1.getContent(), item2.getContent())) {
                    return true;
                } else if (!TextUtils.equals(item1.getImageUrl(), item2.getImageUrl())) {
                    return true;
                } else if (!TextUtils.equals(item1.getType(), item2.getType())) {
                    return true;
                } else if (!TextUtils.equals(item1.getStoreId(), item2.getStoreId())) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Rebuilds the dot views only when their count differs from the banner count. It then selects
     * the dot for the first fully visible item, reduced modulo the banner count.
     */
    private void updatePageIndicator() {
        LinearLayout pageIndicator = (LinearLayout) findViewById(R.id.page_indicator);
        int count = bannerList.size();
        if (pageIndicator.getChildCount() != count) {
            pageIndicator.removeAllViews();
            for (int i = 0; i < count; i++) {
                ImageView imageView = new ImageView(getContext());
                imageView.setImageResource(R.drawable.bg_page_indicator);
                pageIndicator.addView(imageView);
            }
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) listView.getLayoutManager();
        int firstVisibleItem = (bannerList != null && bannerList.size() > 0) ? (layoutManager.findFirstCompletelyVisibleItemPosition() % bannerList.size()) : 0;
        // A NO_POSITION result of -1 stays -1 after Java's % operator, so it is clamped to select
        // the first dot. With no banners there are no dots, and the loop below does nothing.
        if (firstVisibleItem < 0) {
            firstVisibleItem = 0;
        }
        for (int i = 0; i < pageIndicator.getChildCount(); i++) {
            pageIndicator.getChildAt(i).setSelected(i == firstVisibleItem ? true : false);
        }
    }




    /**
     * Presents the banner list as an endless sequence and serves as the click listener for every
     * item's touch view.
     */
    private class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> implements View.OnClickListener {
        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            View touchView;
            public MyViewHolder(View view) {
                super(view);
                imageView = (ImageView) view.findViewById(R.id.image_view);
                touchView = (View) view.findViewById(R.id.touch_view);
            }
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // The tag is the banner bound in onBindViewHolder. Clicks therefore report that
            // banner's index in bannerList (the first equal element found by indexOf), not the
            // huge adapter position.
            final SpecialBanner item = (SpecialBanner) v.getTag();
            if (clickListener != null) {
                clickListener.onClick(listId, bannerList.indexOf(item));
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.feature_banner_image_view, parent, false);
            View touchView = view.findViewById(R.id.touch_view);
            touchView.setOnClickListener(this);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Folds the virtual position back into the list, e.g. position 1073741821 with 4
            // banners binds banner 1. getItemCount is 0 for an empty list, so this modulo never
            // runs with a zero divisor.
            position = position % bannerList.size();
            SpecialBanner item = bannerList.get(position);
            holder.touchView.setTag(item);

            GartetorUtils.bindCoverImageToImageView(item.getImageUrl(), holder.imageView, true);
        }

        @Override
        public int getItemCount() {
            // A count of Integer.MAX_VALUE makes the carousel effectively endless in both
            // directions from the middle start position. An empty list yields 0, so no item is
            // ever bound.
            if (bannerList.size() == 0) {
                return 0;
            }
            return Integer.MAX_VALUE;
        }
    }

    /**
     * position is the banner's index in the list passed to setListData.
     */
    public interface OnClickListener {
        void onClick(long listId, int position);
    }
}
