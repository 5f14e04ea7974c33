/*
 * Wraps another PagerAdapter so that a ViewPager indicator asking IconPagerAdapter for tab icons
 * can get them, while all page handling stays with the wrapped adapter. Each overridden
 * PagerAdapter method checks whether a wrapped adapter is set. If one is, the call and its result
 * pass straight through; otherwise the PagerAdapter base behaviour runs, or 0 and false for
 * getCount and isViewFromObject. Icon ids are held separately by position and returned without
 * asking the wrapped adapter. The wrapped adapter and the icons can both be replaced after
 * construction through package-private setters.
 */
package com.milador.lib.ui;

import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.IconPagerAdapter;

public class PagerIconTabAdapter extends PagerAdapter implements IconPagerAdapter {
	/**
	 * Source of pages and of every forwarded answer; it may be null, and then each method falls
	 * back.
	 */
	private PagerAdapter wrappedAdapter;
	
	/**
	 * Icon resource ids where entry i belongs to page i; null until setPageIconResIds is called.
	 */
	private int[] tabIconIds;
	
	public PagerIconTabAdapter(PagerAdapter adapter) {
		wrappedAdapter = adapter;
	}
	/**
	 * Allow set custom PagerAdapter
	 * 
	 * @param adapter
	 */
	void setCustomPagerAdapter(PagerAdapter adapter) {
		// Observers that registerDataSetObserver already handed to the previous adapter stay
		// registered with it.
		wrappedAdapter = adapter;
	}
	
	public int getCount() {
		if (wrappedAdapter != null) {
			// With no wrapped adapter the pager sees zero pages.
			return wrappedAdapter.getCount();
		}
		return 0;
	}

	public boolean isViewFromObject(View view, Object object) {
		if (wrappedAdapter != null) {
			return wrappedAdapter.isViewFromObject(view, object);
		}
		return false;
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		if (wrappedAdapter != null) {
			wrappedAdapter.destroyItem(container, position, object);
		}
		else {
			super.destroyItem(container, position, object);
		}
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The View and ViewGroup overloads are forwarded separately, so a wrapped adapter that
		// overrides only one form still gets the call it expects.
		if (wrappedAdapter != null) {
			wrappedAdapter.destroyItem(container, position, object);
		}
		else {
			super.destroyItem(container, position, object);
		}
	}
	
	@Override
	public boolean equals(Object object) {
		if (wrappedAdapter != null) {
			// While a wrapped adapter is set, equals, hashCode and toString all answer for it
			// rather than for the wrapper, which keeps equals and hashCode consistent with each
			// other.
			return wrappedAdapter.equals(object);
		}
		return super.equals(object);
	}
	
	@Override
	public void finishUpdate(View container) {
		if (wrappedAdapter != null) {
			wrappedAdapter.finishUpdate(container);
		}
		else {
			super.finishUpdate(container);
		}
	}
	
	@Override
	public void finishUpdate(ViewGroup container) {
		if (wrappedAdapter != null) {
			wrappedAdapter.finishUpdate(container);
		}
		else {
			super.finishUpdate(container);
		}
	}
	
	@Override
	public int getItemPosition(Object object) {
		if (wrappedAdapter != null) {
			return wrappedAdapter.getItemPosition(object);
		}
		return super.getItemPosition(object);
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		if (wrappedAdapter != null) {
			return wrappedAdapter.getPageTitle(position);
		}
		return super.getPageTitle(position);
	}
	
	@Override
	public float getPageWidth(int position) {
		if (wrappedAdapter != null) {
			return wrappedAdapter.getPageWidth(position);
		}
		return super.getPageWidth(position);
	}
	
	@Override
	public int hashCode() {
		if (wrappedAdapter != null) {
			return wrappedAdapter.hashCode();
		}
		return super.hashCode();
	}
	
	@Override
	public Object instantiateItem(View container, int position) {
		if (wrappedAdapter != null) {
			return wrappedAdapter.instantiateItem(container, position);
		}
		return super.instantiateItem(container, position);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (wrappedAdapter != null) {
			return wrappedAdapter.instantiateItem(container, position);
		}
		return super.instantiateItem(container, position);
	}
	
	@Override
	public void notifyDataSetChanged() {
		if (wrappedAdapter != null) {
			// Notification goes to the wrapped adapter, the same object that
			// registerDataSetObserver hands observers to, so a pager registered through this
			// wrapper still hears of the change.
			wrappedAdapter.notifyDataSetChanged();
		}
		else {
			super.notifyDataSetChanged();
		}
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		if (wrappedAdapter != null) {
			wrappedAdapter.registerDataSetObserver(observer);
		}
		else {
			super.registerDataSetObserver(observer);
		}
	}
	
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (wrappedAdapter != null) {
			wrappedAdapter.restoreState(state, loader);
		}
		else {
			super.restoreState(state, loader);
		}
	}
	
	@Override
	public Parcelable saveState() {
		if (wrappedAdapter != null) {
			// Pager state is saved and restored entirely by the wrapped adapter; the icon ids are
			// not part of it.
			return wrappedAdapter.saveState();
		}
		return super.saveState();
	}
	
	@Override
	public void setPrimaryItem(View container, int position, Object object) {
		if (wrappedAdapter != null) {
			wrappedAdapter.setPrimaryItem(container, position, object);
		}
		else {
			super.setPrimaryItem(container, position, object);
		}
	}
	
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		if (wrappedAdapter != null) {
			wrappedAdapter.setPrimaryItem(container, position, object);
		}
		else {
			super.setPrimaryItem(container, position, object);
		}
	}
	
	@Override
	public void startUpdate(View container) {
		if (wrappedAdapter != null) {
			wrappedAdapter.startUpdate(container);
		}
		else {
			super.startUpdate(container);
		}
	}
	
	@Override
	public void startUpdate(ViewGroup container) {
		if (wrappedAdapter != null) {
			wrappedAdapter.startUpdate(container);
		}
		else {
			super.startUpdate(container);
		}
	}
	
	@Override
	public String toString() {
		if (wrappedAdapter != null) {
			return wrappedAdapter.toString();
		}
		return super.toString();
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (wrappedAdapter != null) {
			wrappedAdapter.unregisterDataSetObserver(observer);
		}
		else {
			super.unregisterDataSetObserver(observer);
		}
	}
	
	@Override
	public int getIconResId(int index) {
		// A null array and an out-of-range index both yield 0; with three ids, index 3 or -1
		// returns 0 rather than throwing.
		if (tabIconIds != null && index >= 0 && index < tabIconIds.length) {
			return tabIconIds[index];
		}
		return 0;
	}
	
	/**
	 * Allow set Tab Icon images
	 * 
	 * @param resIds
	 */
	void setPageIconResIds(int[] resIds) {
		// The array is stored by reference, so later writes to it change what getIconResId
		// returns.
		tabIconIds = resIds;
	}
}
