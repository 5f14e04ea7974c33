/*
 * Wraps ViewPager so callers use real page indices while the pager itself sits far from page zero,
 * which lets the user swipe backward through many cycles. With an InfinitePagerAdapter,
 * setCurrentItem adds an offset of the real count times 100, and getCurrentItem and the
 * page-selected callback reduce raw positions modulo the real count. With any other adapter the
 * offset is zero. The internal listener registered by each constructor forwards events to the
 * single external listener.
 */
package com.milador.musicplayalong.special;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager subclass that wraps page positions around to allow infinite scrolling
 */
public class InfiniteViewPager extends ViewPager{

    /**
     * One external listener slot; addOnPageChangeListener replaces the stored listener instead of
     * adding another.
     */
    private OnPageChangeListener externalOnPageChangeListener = null;

    public InfiniteViewPager(Context context) {
        super(context);
        // Calls super directly so the internal forwarder reaches ViewPager's own listener list
        // instead of the overriding method.
        super.addOnPageChangeListener(new PageChangeListener(this));
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.addOnPageChangeListener(new PageChangeListener(this));
    }

    public void scrollToNext(){
        // Moves by one raw page from the raw position without adding the offset again, so the
        // pager keeps its place in the cycle.
        super.setCurrentItem(super.getCurrentItem()+1, true);
    }

    public void scrollToPrevious(){
        super.setCurrentItem(super.getCurrentItem()-1, true);
    }

    public void setAdapter(PagerAdapter adapter){
        super.setAdapter(adapter);
        // Jumps to the offset start right away, so the first page shown already has pages on both
        // sides.
        setCurrentItem(0);
    }

    public void setCurrentItem(int item){
        setCurrentItem(item, false);
    }

    public void setCurrentItem(int item, boolean smoothScroll){
        // An empty adapter skips the offset and the modulo, which would otherwise divide by zero.
        if(getAdapter().getCount()==0){
            super.setCurrentItem(item, smoothScroll);
            return;
        }
        // With a plain adapter of 4 pages, item 6 becomes 0 + 6 % 4 = 2.
        super.setCurrentItem(getOffsetAmount()+(item % getAdapter().getCount()), smoothScroll);
    }

    public int getCurrentItem(){
        if(getAdapter().getCount()==0){
            return super.getCurrentItem();
        }
        int position = super.getCurrentItem();
        if(getAdapter() instanceof InfinitePagerAdapter){
            InfinitePagerAdapter infAdapter = (InfinitePagerAdapter) getAdapter();
            // For example, raw position 503 with a real count of 5 gives 503 % 5 = 3.
            return position % infAdapter.getRealCount();
        }else{
            return super.getCurrentItem();
        }
    }

    private int getOffsetAmount(){
        if(getAdapter().getCount()==0){
            return 0;
        }
        if(getAdapter() instanceof InfinitePagerAdapter){
            InfinitePagerAdapter infAdapter = (InfinitePagerAdapter) getAdapter();
            // allow for 100 back cycles from the beginning
            // should be enough to create an illusion of infinity
            return infAdapter.getRealCount() * 100;

        }else{
            return 0;
        }
    }

    @Override
    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Only the latest listener receives events.
        externalOnPageChangeListener = listener;
    }

    private OnPageChangeListener getExternalOnPageChangeListener() {
        return externalOnPageChangeListener;
    }

    /**
     * Forwards page change events to the external listener, mapping selected positions to the real adapter range
     */
    private static class PageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Kept so each event reads the current external listener, which means a listener set after
         * construction still gets events.
         */
        private final InfiniteViewPager viewPager;

        public PageChangeListener(InfiniteViewPager viewPager){
            this.viewPager = viewPager;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            OnPageChangeListener listener = viewPager.getExternalOnPageChangeListener();

            if(listener != null){
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            OnPageChangeListener listener = viewPager.getExternalOnPageChangeListener();

            if(listener != null){
                // For an InfinitePagerAdapter the selected position is reduced modulo the real count
                // before forwarding. Scroll positions are forwarded unmapped.
                if(viewPager.getAdapter() instanceof InfinitePagerAdapter){
                    listener.onPageSelected(position % ((InfinitePagerAdapter) viewPager.getAdapter()).getRealCount());
                }else{
                    listener.onPageSelected(position);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            OnPageChangeListener listener = viewPager.getExternalOnPageChangeListener();

            if(listener != null){
                listener.onPageScrollStateChanged(state);
            }
        }
    }
}
