/*
 * Shows a product's sheet pages in a ViewPager and keeps the playback cursor, replay marks and
 * handwritten notes on those pages in step with the player. Each page is described by a PageData
 * entry in pageDataList, and that same object is the view's tag and the pager's item key. setModel
 * or seekToProduct fetches the product's MusicInfo asynchronously, builds a new list and swaps it
 * in on the handler's thread. In playlist mode the list is bracketed by loading pages for the
 * neighbouring products, and settling on one of them asks the controller to switch product.
 * setModel must run before anything that reads model or controller.
 */
package com.milador.musicplayalong.player;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.milador.musicplayalong.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class SheetViewPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
    private Context context;
    private MusicSheetViewPager viewPager;
    private List<PageData> pageDataList;

    /**
     * Product whose pages are in pageDataList; it is only assigned in the posted swap, together
     * with the list, so the two always match.
     */
    private int productListIndex;

    private PlayerModel model;
    private PlayController controller;

    /**
     * Set on any page scroll and cleared once the cursor's page is the one shown; while set,
     * setCursorByBeat does not jump pages.
     */
    private boolean scrolledByUser;

    /**
     * Pen settings live here rather than in a view so they can be reapplied to whichever SheetView
     * enters edit mode.
     */
    private int notePenColor;
    private int notePenStrokeWidth;
    private boolean notePenEraserEnabled;

    /**
     * Created on the constructing thread; list swaps are posted to it because the MusicInfo
     * callback may arrive elsewhere.
     */
    private Handler handler;

    /**
     * One pager item: either a real sheet page (pageIndex >= 0, filePath set) or a loading
     * placeholder for a neighbouring product (pageIndex -1).
     */
    static class PageData {
        int productListIndex;
        int pageIndex;
        String filePath;
        SheetNote sheetNote;
        boolean isFirstPage;
        boolean isLastPage;

        boolean isLoadingPage;

        /**
         * Placeholder put at position 0 for the previous product; it is flagged isLastPage, so
         * isEqualTo matches it to that product's last page.
         */
        static PageData getFirstLoadingPageData(int productListIndex) {
            PageData pageData = new PageData();
            pageData.productListIndex = productListIndex;
            pageData.isLastPage = true;
            pageData.pageIndex = -1;
            pageData.isLoadingPage = true;
            return pageData;
        }

        /**
         * Placeholder put at the end for the next product; flagged isFirstPage, so it matches that
         * product's first page.
         */
        static PageData getLastLoadingPageData(int productListIndex) {
            PageData pageData = new PageData();
            pageData.productListIndex = productListIndex;
            pageData.isFirstPage = true;
            pageData.pageIndex = -1;
            pageData.isLoadingPage = true;
            return pageData;
        }

        /**
         * Same product and either both first, both last, or the same non-negative pageIndex.
         * Example: a previous-product placeholder (product 3, isLastPage) equals product 3's real
         * last page, but two placeholders of one product never match on pageIndex because it is
         * -1.
         */
        boolean isEqualTo(PageData obj) {
            return productListIndex == obj.productListIndex && ((isFirstPage && obj.isFirstPage)
                    || (isLastPage && obj.isLastPage) || (pageIndex >= 0 && obj.pageIndex >= 0 && pageIndex == obj.pageIndex));

        }

        /**
         * Keeps the current filePath and pageIndex when the incoming ones are empty or negative,
         * and only ever sets the first/last flags; isLoadingPage is always overwritten and
         * sheetNote is left untouched.
         */
        void merge(PageData obj) {
            if (!TextUtils.isEmpty(obj.filePath)) filePath = obj.filePath;
            productListIndex = obj.productListIndex;
            if (obj.pageIndex >= 0) pageIndex = obj.pageIndex;
            if (obj.isFirstPage) isFirstPage = true;
            if (obj.isLastPage) isLastPage = true;
            isLoadingPage = obj.isLoadingPage;
        }
    }

    SheetViewPagerAdapter(Context context, MusicSheetViewPager viewPager) {
        this.context = context;
        this.viewPager = viewPager;
        pageDataList = new ArrayList<>();
        // The list is empty here, so the pager shows nothing until setModel fills it.
        viewPager.setAdapter(this);
        viewPager.addOnPageChangeListener(this);

        notePenColor = ContextCompat.getColor(this.context, R.color.b0);
        notePenStrokeWidth = this.context.getResources().getDimensionPixelSize(R.dimen.aja_player_stroke_width_02);
        notePenEraserEnabled = false;

        handler = new Handler();
    }

    void setModel(PlayController controller, PlayerModel model) {
        this.controller = controller;
        this.model = model;
        updatePageDataList(controller.getProductListIndex(), true);
    }

    void seekToProduct(int productListIndex) {
        // Rebuilding the same product is skipped, so the current page is not reset to the first
        // one.
        if (this.productListIndex != productListIndex) {
            updatePageDataList(productListIndex, true);
        }
    }

    private void updatePageDataList(final int productListIndex, final boolean resetToFirstPage) {
        // A fresh local list is built so the adapter's list is never changed off the handler's
        // thread.
        final List<PageData> pageDataList = new ArrayList<>();
        model.getMusicInfo(productListIndex, new OnDataReadyListener<MusicInfo>() {
            @Override
            public void onReady(final MusicInfo musicInfo) {
                // A null MusicInfo leaves the current pages and productListIndex unchanged.
                if (musicInfo == null) return;

                addPageData(pageDataList, productListIndex, musicInfo);

                // In playlist mode, loading pages of the neighbouring products surround the sheet pages
                if (model.isPlaylistMode() && model.getDownloadedProductListSize() > 1) {
                    final int productIndex = model.getPreviousProductIndex(productListIndex);
                    // Inserted at index 0, so every sheet page shifts by one position.
                    pageDataList.add(0, PageData.getFirstLoadingPageData(productIndex));
                }

                if (model.isPlaylistMode() && model.getDownloadedProductListSize() > 1) {
                    final int productIndex = model.getNextProductIndex(productListIndex);
                    pageDataList.add(pageDataList.size(), PageData.getLastLoadingPageData(productIndex));
                }

                // The swap and notifyDataSetChanged must run on the handler's thread, as ViewPager
                // requires adapter changes there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resetToFirstPage) {
                            // Clearing first means none of the old PageData objects remain, so
                            // getItemPosition reports POSITION_NONE for each and all page views
                            // are rebuilt.
                            SheetViewPagerAdapter.this.pageDataList.clear();
                            SheetViewPagerAdapter.this.pageDataList.addAll(pageDataList);

                            SheetViewPagerAdapter.this.productListIndex = productListIndex;
                            notifyDataSetChanged();

                            // Position is looked up only after notifyDataSetChanged so
                            // setCurrentItem uses the new count; getPositionByPage gives -1 if
                            // that page is not in the list.
                            int firstPageIndex = musicInfo.getFirstSheetPageIndex(controller.getSheetIndex());

                            int position = getPositionByPage(pageDataList, productListIndex, firstPageIndex);
                            viewPager.setCurrentItem(position, false);
                        } else {
                            // Each new entry is replaced by an equal existing entry when that
                            // entry's view is on screen; merging into the existing object keeps it
                            // as the view's tag, so getItemPosition still finds it and the view is
                            // rebound instead of recreated.
                            List<PageData> list = new ArrayList<>();
                            for (PageData pageData : pageDataList) {
                                PageData obj = findPageData(pageData);
                                View view = viewPager.findViewWithTag(obj);
                                if (obj != null && view != null) {
                                    obj.merge(pageData);
                                    ((SheetView) view).bindData(obj);
                                    list.add(obj);
                                } else {
                                    list.add(pageData);
                                }
                            }

                            SheetViewPagerAdapter.this.pageDataList.clear();
                            SheetViewPagerAdapter.this.pageDataList.addAll(list);

                            SheetViewPagerAdapter.this.productListIndex = productListIndex;
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    /**
     * Loading placeholders return -1.
     */
    int getPageByPosition(int pos) {
        return pageDataList.get(pos).pageIndex;
    }

    /**
     * Returns the list index of the first entry with this product and page, or -1 when none
     * matches.
     */
    private int getPositionByPage(List<PageData> pageDataList, int productListIndex, int page) {
        int pos = -1;
        for (PageData pageData : pageDataList) {
            if (pageData.productListIndex == productListIndex && pageData.pageIndex == page) {
                pos = pageDataList.indexOf(pageData);
                break;
            }
        }

        return pos;
    }

    /**
     * First entry that isEqualTo the given one, or null.
     */
    private PageData findPageData(PageData obj) {
        PageData pageData = null;
        Iterator<PageData> iterator = pageDataList.iterator();
        while (iterator.hasNext()) {
            PageData e = iterator.next();
            if (e.isEqualTo(obj)) {
                pageData = e;
                break;
            }
        }
        return pageData;
    }

    /**
     * Sheet entries become pages in order with pageIndex equal to the sheet index. In playlist
     * mode with more than one downloaded product the first two and the last sheet are skipped: 6
     * sheets give pages 2, 3 and 4, with 2 flagged first and 4 last.
     */
    private void addPageData(List<PageData> pageDataList, int productListIndex, MusicInfo musicInfo) {
        int start = 0;
        int end = musicInfo.getSheets().size() - 1;

        if (model.isPlaylistMode() && model.getDownloadedProductListSize() > 1) {
            start = 2;
            end -= 1;
        }

        for (int i = start; i <= end; i++) {
            PageData pageData = new PageData();
            pageData.filePath = musicInfo.getSheets().get(i);
            pageData.pageIndex = i;
            pageData.productListIndex = productListIndex;
            pageData.isFirstPage = i == start;
            pageData.isLastPage = i == end;
            pageDataList.add(pageData);
        }
    }

    boolean isNoteEraseMode() {
        return notePenEraserEnabled;
    }

    void setNotePenStrokeWidth(int width) {
        notePenStrokeWidth = width;
        // Each pen setter stores the value and pushes it to the current view only; other pages get
        // it when enableNotePage or enableNodeMode reapplies it.
        SheetView view = getCurrentSheetView();
        view.setNotePenStrokeWidth(notePenStrokeWidth);
    }

    int getNotePenColor() {
        return notePenColor;
    }

    void setNotePenColor(int color) {
        notePenColor = color;
        SheetView view = getCurrentSheetView();
        view.setNotePenColor(notePenColor);
    }

    void enableNoteEraserMode(boolean enabled) {
        notePenEraserEnabled = enabled;
        SheetView view = getCurrentSheetView();
        view.setNoteEraseMode(notePenEraserEnabled);
    }

    void undoNote() {
        SheetView view = getCurrentSheetView();
        view.undo();
    }

    void clearNote() {
        SheetView view = getCurrentSheetView();
        view.clearNote();
    }

    /**
     * Edit mode is turned off on the old page before moving, then turned on, with the stored pen
     * settings, on the page now current.
     */
    void enableNotePage(int position) {
        getCurrentSheetView().setEditMode(false);
        viewPager.setCurrentItem(position);

        SheetView view = getCurrentSheetView();
        view.setEditMode(true);
        view.setNotePenColor(notePenColor);
        view.setNotePenStrokeWidth(notePenStrokeWidth);
        view.setNoteEraseMode(notePenEraserEnabled);
    }

    boolean isNoteMode() {
        SheetView view = getCurrentSheetView();
        // Null-safe, so it reports false when no view is current.
        return view != null && view.isEditMode();
    }

    /**
     * Paging is blocked while notes are edited. Leaving edit mode saves and drops every page's
     * sheetNote, not only the current page's.
     */
    void enableNodeMode(boolean enabled) {
        viewPager.enablePaging(!enabled);
        SheetView view = getCurrentSheetView();
        view.setEditMode(enabled);

        if (enabled) {
            view.setNotePenColor(notePenColor);
            view.setNotePenStrokeWidth(notePenStrokeWidth);
            view.setNoteEraseMode(notePenEraserEnabled);
        } else {
            for (PageData pageData : pageDataList) {
                if (pageData.sheetNote != null) {
                    pageData.sheetNote.save();
                    pageData.sheetNote = null;
                }
            }
        }
    }

    void setCursorByBeat(final int productListIndex, final Beat beat) {
        // Beats for a product other than the one shown are ignored.
        if (this.productListIndex != productListIndex) return;

        int position = getPositionByPage(pageDataList, productListIndex, beat.getPage());
        // Auto-follow: jump without animation unless the user has scrolled; reaching the cursor's
        // page resets the flag so following resumes.
        if (viewPager.getCurrentItem() != position) {
            if (!scrolledByUser) {
                viewPager.setCurrentItem(position, false);
            }
        } else {
            scrolledByUser = false;
        }

        // Only pages that currently have a view are touched; the cursor goes on the beat's page
        // and is cleared from every other page.
        for (PageData pageData : pageDataList) {
            SheetView view = (SheetView) viewPager.findViewWithTag(pageData);
            if (view == null) continue;

            if (pageData.productListIndex == productListIndex && pageData.pageIndex == beat.getPage()) {
                view.setCursor(beat);
                // Flips only when the beat is marked as a flip point and the controller has page
                // flipping turned on.
                if (beat.isFlip() && controller.isFlipPage())
                    view.flipPage(beat, null);
            } else {
                view.clearCursor();
            }
        }
    }

    void setReplayMarks() {
        // Marks are drawn only when the shown product is the controller's product.
        if (productListIndex == controller.getProductListIndex()) {
            for (PageData pageData : pageDataList) {

                Beat startBeat = controller.getReplayStartBeat();
                Beat stopBeat = controller.getReplayStopBeat();

                // A mark is passed to a page only if its beat lies on that page; otherwise null,
                // which also clears marks left on other pages.
                if (startBeat != null && startBeat.getPage() != pageData.pageIndex) {
                    startBeat = null;
                }

                if (stopBeat != null && stopBeat.getPage() != pageData.pageIndex) {
                    stopBeat = null;
                }

                SheetView view = (SheetView) viewPager.findViewWithTag(pageData);
                if (view != null)
                    view.setReplayMarks(startBeat, stopBeat);
            }
        }
    }

    void invalidPages() {
        for (PageData pageData : pageDataList) {
            SheetView view = (SheetView) viewPager.findViewWithTag(pageData);
            if (view == null) continue;

            view.invalidate();
        }
    }

    /**
     * New views get the model's look, the controller and current replay marks, so a page built
     * after setReplayMarks still shows them. The PageData tag is returned as the item key.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PageData pageData = pageDataList.get(position);
        SheetView sheetView = new SheetView(context);
        sheetView.setSheetBackground(model.getSheetBackground());
        sheetView.setColor(model.getCursorColor());
        sheetView.setController(controller);
        sheetView.setReplayLineWidth(model.getReplayLineWidth());
        sheetView.bindData(pageData);

        Beat startBeat = controller.getReplayStartBeat();
        Beat stopBeat = controller.getReplayStopBeat();

        if (startBeat != null && startBeat.getPage() != pageData.pageIndex) {
            startBeat = null;
        }

        if (stopBeat != null && stopBeat.getPage() != pageData.pageIndex) {
            stopBeat = null;
        }

        sheetView.setReplayMarks(startBeat, stopBeat);

        sheetView.setTag(pageData);
        container.addView(sheetView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
        return sheetView.getTag();
    }

    @Override
    public int getCount() {
        return pageDataList.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Identity lookup, since PageData does not override equals; keys absent after a swap give
        // POSITION_NONE and their views are destroyed.
        int index = pageDataList.indexOf((PageData) object);
        return index < 0 ? POSITION_NONE : index;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is found by its PageData tag rather than by position, since positions shift
        // when the list is rebuilt.
        View view = container.findViewWithTag(object);
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.getTag().equals(object);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Fires during a drag and, in ViewPager, on other scrolls too.
        scrolledByUser = true;
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Only when scrolling has fully settled: landing on a placeholder switches to its product
        // and keeps the current play or pause state.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            int pos = viewPager.getCurrentItem();
            PageData pageData = pageDataList.get(pos);

            if (pageData.isLoadingPage) {
                controller.setProduct(pageData.productListIndex, controller.isPlaying());
            }
        }
    }

    SheetView getCurrentSheetView() {
        int pos = viewPager.getCurrentItem();
        // Returns null when the list is empty or the pager position is past its end.
        if (pos + 1 > pageDataList.size()) return null;

        return (SheetView) viewPager.findViewWithTag(pageDataList.get(pos));
    }
}
