/*
 * Lets a ViewPager scroll endlessly by claiming Integer.MAX_VALUE pages and folding each position
 * back onto the wrapped adapter with a modulo. Every call that carries a position is forwarded
 * with the folded position. Calls without one (updates, saved state, observers) pass through
 * unchanged, so the wrapped adapter keeps owning its pages and its state.
 */
package com.milador.musicplayalong.special;

import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps a PagerAdapter for InfiniteViewPager: it reports a very large page count and maps every
 * position onto the wrapped adapter's pages (position modulo the real count).
 */
public class InfinitePagerAdapter extends PagerAdapter {

    private final PagerAdapter adapter;

    public InfinitePagerAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getCount() {
        // An empty wrapped adapter stays empty, so InfiniteViewPager falls back to plain paging.
        return getRealCount() == 0 ? 0 : Integer.MAX_VALUE;
    }

    public int getRealCount() {
        return adapter.getCount();
    }

    /**
     * For example, with 3 real pages, positions 4, 7 and 10 all map to page 1 (4 % 3, 7 % 3, 10 %
     * 3).
     */
    private int getVirtualPosition(int position) {
        return position % getRealCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return adapter.instantiateItem(container, getVirtualPosition(position));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        adapter.destroyItem(container, getVirtualPosition(position), object);
    }

    /**
     * The object is passed on unchanged, since instantiateItem returns the wrapped adapter's
     * object as is.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return adapter.isViewFromObject(view, object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return adapter.getPageTitle(getVirtualPosition(position));
    }

    @Override
    public float getPageWidth(int position) {
        return adapter.getPageWidth(getVirtualPosition(position));
    }

    @Override
    public void startUpdate(ViewGroup container) {
        adapter.startUpdate(container);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        adapter.finishUpdate(container);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        adapter.setPrimaryItem(container, getVirtualPosition(position), object);
    }

    @Override
    public Parcelable saveState() {
        return adapter.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        adapter.restoreState(state, loader);
    }

    /**
     * Observers registered through this wrapper live on the wrapped adapter (see below), so its
     * notify reaches them; super's notify covers what the base class tracks for this wrapper
     * itself.
     */
    @Override
    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
        super.notifyDataSetChanged();
    }

    /**
     * Registration is delegated, so changes announced by the wrapped adapter reach these observers
     * directly.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }
}
