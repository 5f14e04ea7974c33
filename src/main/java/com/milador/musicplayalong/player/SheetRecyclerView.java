/*
 * A RecyclerView that shows sheet-music pages and keeps them in step with playback. setup picks a
 * layout manager and decoration by display mode, attaches a snap helper, and builds the adapter
 * with a data observer. Playback code maps a beat to an adapter position and compares it with the
 * visible positions the layout manager reports, in order to jump, flip pages or test visibility.
 * When scrolling settles, listeners get a page notice, and if the current product is no longer
 * visible, productIndex moves to a visible one. Most methods dereference layoutManager or adapter,
 * which stay null until setup runs; stopAndRelease detaches what setup attached.
 */
package com.milador.musicplayalong.player;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.AttributeSet;

import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.common.widget.ImageLoaderScrollControlListener;

import java.util.ArrayList;
import java.util.List;

public class SheetRecyclerView extends RecyclerView {
    /**
     * Guarded by synchronizing on the list itself; addUpdateListener skips listeners already
     * present by equals.
     */
    private List<UpdateListener> updateListenerList = new ArrayList<>();
    private RecyclerView.ItemDecoration itemDecoration;
    private SnapHelper snapHelper;
    private SheetLayoutManager layoutManager;
    /**
     * The same instance must be passed to removeOnScrollListener in stopAndRelease, so it is
     * created once here.
     */
    private RecyclerView.OnScrollListener scrollListener = new ImageLoaderScrollControlListener();

    /**
     * Product treated as current; set by setup and setProductIndex, and replaced in
     * onScrollStateChanged when it scrolls fully out of view.
     */
    private int productIndex;
    private SheetViewAdapter adapter;

    /**
     * Only changes that touch a visible position fire onPageChanged, e.g. positionStart 4 and
     * itemCount 3 checks 4, 5 and 6; if the visible list is [5, 6] it fires once at 5.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            List<Integer> indices = layoutManager.getVisibleItemPosition();
            boolean plotChanged = false;

            for (int i = 0; i < itemCount; ++i) {
                if (indices.contains(positionStart + i)) {
                    plotChanged = true;
                    break;
                }
            }

            if (plotChanged) {
                notifyPageChanged();
            }
        }
    };

    public SheetRecyclerView(final Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    void setup(final PlayerModelV2 playerModel,
               final PlayerController playerController,
               final ProductController productController,
               final int productIndex) {
        setHasFixedSize(true);
        addOnScrollListener(scrollListener);

        // Fit-width mode is tested first, so it wins when landscape is also set. Every branch uses
        // BookSnapHelper; only the layout manager and decoration differ.
        if (PlayerModelV2.isFitScreenWidthMode()) {
            layoutManager = new FitScreenWidthLayoutManager();
            snapHelper = new BookSnapHelper(getContext());
            itemDecoration = new FitScreenWidthPageDecoration(getContext());
        } else if (PlayerModelV2.isLandScapeMode()) {
            layoutManager = new BookLayoutManager();
            snapHelper = new BookSnapHelper(getContext());
            itemDecoration = new BookPageDecoration(getContext());
        } else {
            layoutManager = new SinglePageLayoutManager();
            snapHelper = new BookSnapHelper(getContext());
            itemDecoration = new SinglePageDecoration(getContext());
        }

        // The field is typed by the SheetLayoutManager interface, so each chosen manager must also
        // extend RecyclerView.LayoutManager or this cast throws.
        setLayoutManager((RecyclerView.LayoutManager) layoutManager);
        snapHelper.attachToRecyclerView(this);
        addItemDecoration(itemDecoration);
        this.productIndex = productIndex;
        adapter = new SheetViewAdapter(playerController, productController, playerModel, productIndex);
        // Registered before setAdapter, so changes made during adapter setup also reach the
        // observer.
        adapter.registerAdapterDataObserver(dataObserver);
        setAdapter(adapter);

        AppUtils.isDebuggable(getContext());
    }

    void stopAndRelease() {
        removeOnScrollListener(scrollListener);

        if (adapter != null) {
            // Android's adapter observable throws IllegalStateException when the observer is not
            // registered, e.g. on a second call; the catch absorbs it.
            try {
                adapter.unregisterAdapterDataObserver(dataObserver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (snapHelper != null) {
            snapHelper.attachToRecyclerView(null);
        }

        if (itemDecoration != null) {
            removeItemDecoration(itemDecoration);
        }
    }

    /**
     * Walks visible positions in the layout manager's order and returns the playable flag of the
     * first sheet-type item of the current product; with none visible it returns true.
     */
    boolean isPlayable() {
        List<Integer> indices = layoutManager.getVisibleItemPosition();

        for (int position : indices) {
            SheetData sheetData = adapter.getSheetDataByPosition(position);

            if (sheetData == null) {
                continue;
            }

            if (sheetData.index == productIndex &&
                    sheetData.type == SheetData.TYPE_SHEET) {
                return sheetData.playable;
            }
        }

        return true;
    }

    void scrollToNextPage() {
        int nextPosition = layoutManager.getNextPagePosition();

        // -1 means there is no page in that direction; scrollToPosition jumps without animation.
        if (nextPosition != -1) {
            scrollToPosition(nextPosition);
        }
    }

    void scrollToPreviousPage() {
        int nextPosition = layoutManager.getPreviousPagePosition();

        if (nextPosition != -1) {
            scrollToPosition(nextPosition);
        }
    }

    /**
     * Does nothing while a scroll is under way, so a gesture or fling is not interrupted. A -1
     * position means the beat's page does not exist yet, so the adapter reloads and this call
     * scrolls nowhere.
     */
    void scrollToBeat(final int productIndex, final Beat beat) {
        int position = adapter.getPositionByPlayingBeat(productIndex, beat);
        boolean isScrolling = getScrollState() != SCROLL_STATE_IDLE;

        if (!isScrolling) {
            if (position == -1) { // 代表還沒有產生對應的 page
                adapter.reloadData(productIndex);
            } else {
                scrollToPosition(position);
            }
        }
    }

    boolean isBeatVisible(final int productIndex, final Beat beat) {
        int position = adapter.getPositionByPlayingBeat(productIndex, beat);
        List<Integer> positions = layoutManager.getVisibleItemPosition();
        return positions.contains(position);
    }

    /**
     * Acts only when the beat's page is visible and the target page is not yet visible; it holds a
     * band around the beat's line on the current page for the flip duration, then animates to the
     * target.
     */
    void flipPage(final int productIndex, final Beat beat) {
        // 找出要翻頁的 page
        int myPosition = adapter.getPositionByPlayingBeat(productIndex, beat);
        // 翻頁後要顯示的 page
        int flipPosition = adapter.getPositionByPageIndex(productIndex, beat.getFlipPage());
        List<Integer> positions = layoutManager.getVisibleItemPosition();

        if (!positions.contains(myPosition)) {
            return;
        }

        if (positions.contains(flipPosition)) {
            return;
        }

        SheetViewV2 pageView = (SheetViewV2) getLayoutManager().findViewByPosition(myPosition);
        Rect pageRect = new Rect();
        pageView.mapRect(beat.getTouchRect())
                .round(pageRect);
        // 翻頁後要看到兩行
        // 作法是 top 多往上加一行,  然後bottom 多往下加一行.
        pageRect.left = 0;
        pageRect.right = pageView.getWidth();
        int lineHeight = pageRect.height();
        pageRect.top -= lineHeight;
        pageRect.bottom += lineHeight;
        layoutManager.retainPage(myPosition, pageRect, beat.getFlipDuration());
        smoothScrollToPosition(flipPosition);
    }

    void setProductIndex(final int index) {
        // Stored before scrolling so later scroll-state handling compares against the new product.
        this.productIndex = index;
        int firstPagePosition = adapter.getFirstPagePositionByProductListIndex(index);

        if (firstPagePosition != -1) {
            scrollToPosition(firstPagePosition);
        } else {
            // No page exists yet for this product, so the adapter builds it instead of scrolling.
            adapter.reloadData(index);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);

        // Runs only once motion stops, so intermediate positions during a fling trigger nothing.
        if (state == SCROLL_STATE_IDLE) {
            notifyPageIndexChanged();

            List<Integer> positions = layoutManager.getVisibleItemPosition();
            boolean productExist = false;

            for (int position : positions) {
                SheetData data = adapter.getSheetDataByPosition(position);

                if (data == null) {
                    continue;
                }

                // Any visible item of the product counts here, whatever its type, unlike
                // isPlayable which needs TYPE_SHEET.
                if (data.index == productIndex) {
                    productExist = true;
                    break;
                }
            }

            // 代表現在目前的產品已經不存在, 用最靠近左上角的 product 替換
            if (!productExist) {
                // Takes the first non-null entry in the order the layout manager lists visible
                // positions.
                for (int position : positions) {
                    SheetData data = adapter.getSheetDataByPosition(position);

                    if (data == null) {
                        continue;
                    }

                    productIndex = data.index;
                    notifyProductIndexChanged();
                    break;
                }
            }
        }
    }

    /**
     * Implemented by each layout manager chosen in setup; position getters return -1 when there is
     * no such page.
     */
    interface SheetLayoutManager {
        void retainPage(final int currentPosition, final Rect wordRect, final long flipDuration);
        List<Integer> getVisibleItemPosition();
        int getNextPagePosition();
        int getPreviousPagePosition();
    }

    /**
     * Empty default callbacks, so a subclass overrides only the events it needs.
     */
    static class UpdateListener {
        void onProductIndexChanged(int index) {}

        void onPageIndexChanged(int index) {}

        void onPageChanged() {}
    }

    void addUpdateListener(final UpdateListener listener) {
        synchronized (updateListenerList) {
            int index = updateListenerList.indexOf(listener);
            if (index == -1) {
                updateListenerList.add(listener);
            }
        }
    }

    void removeUpdateListener(final UpdateListener listener) {
        synchronized (updateListenerList) {
            updateListenerList.remove(listener);
        }
    }

    private void notifyProductIndexChanged() {
        // Callbacks run while the list lock is held.
        synchronized (updateListenerList) {
            for (UpdateListener listener : updateListenerList) {
                listener.onProductIndexChanged(productIndex);
            }
        }
    }

    private void notifyPageIndexChanged() {
        synchronized (updateListenerList) {
            for (UpdateListener listener : updateListenerList) {
                listener.onPageIndexChanged(productIndex);
            }
        }
    }

    private void notifyPageChanged() {
        synchronized (updateListenerList) {
            for (UpdateListener listener : updateListenerList) {
                listener.onPageChanged();
            }
        }
    }
}
