/*
 * Pager adapter whose page count, titles and icons all come from one array of tab holders, built
 * once during construction by the subclass hook onCreateTabsHolder.
 */
package com.milador.musicplayalong.common.appwidget;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;

public abstract class TabFragmentPagerAdapter extends FragmentPagerAdapter
implements IconPagerAdapter {

    protected PagerIndictorTabHolder[] tabsHolder;

    /**
     * The hook runs inside this constructor, before any subclass field initializers, so an
     * implementation must not read subclass instance fields. A null context builds no tabs, which
     * gives a count of 0.
     */
    protected TabFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        if(context != null) {
            tabsHolder = onCreateTabsHolder(context);
        }
    }

    @Override
    public final int getCount() {
        return tabsHolder == null ? 0 : tabsHolder.length;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        // An out-of-range position or a null entry gives an empty title; getIconResId gives 0 in
        // the same cases.
        return position>=0 && tabsHolder != null && position < tabsHolder.length &&  tabsHolder[position] != null
               ? tabsHolder[position].title : "";
    }

    @Override
    public final int getIconResId(int position) {
        return position>=0 && tabsHolder != null && position < tabsHolder.length &&  tabsHolder[position] != null
               ? tabsHolder[position].iconResource : 0;
    }

    protected abstract PagerIndictorTabHolder[] onCreateTabsHolder(Context context);

    public static class PagerIndictorTabHolder {
        final public int iconResource;
        public CharSequence title;

        public PagerIndictorTabHolder(int icon, CharSequence title) {
            iconResource = icon;
            this.title = title;
        }
    }
}
