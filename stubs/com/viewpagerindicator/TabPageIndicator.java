/*
 * Stand-in for ViewPagerIndicator's TabPageIndicator (the served apklib doesn't compile against
 * android-all 15 and lacks setTabIconLocation): a row of tabs, one a page, titled by the pager's
 * adapter, with the adapter's icon where it is an IconPagerAdapter; a click on a tab turns the
 * pager to it, and the selected tab follows the pager.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
    /** Icon locations, as the left, top, right and bottom compound drawables of a tab. */
    public static final int LOCATION_LEFT = 0;
    public static final int LOCATION_UP = 1;
    public static final int LOCATION_RIGHT = 2;
    public static final int LOCATION_BOTTOM = 3;

    private final LinearLayout tabLayout;
    private ViewPager viewPager;
    private int iconLocation = LOCATION_LEFT;
    private int selectedIndex;

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // tabs that fit share the whole width; more than fit scroll
        setFillViewport(true);
        tabLayout = new LinearLayout(context);
        addView(tabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setTabIconLocation(int location) {
        iconLocation = location;
        notifyDataSetChanged();
    }

    public void setViewPager(ViewPager view) {
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        viewPager = view;
        view.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        tabLayout.removeAllViews();
        if (viewPager == null) {
            return;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int index = i;
            // A plain TextView with no style; the library's tabs take theirs from the indicator's
            // theme attribute.
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setText(adapter.getPageTitle(i));
            if (adapter instanceof IconPagerAdapter) {
                int icon = ((IconPagerAdapter) adapter).getIconResId(i);
                if (icon != 0) {
                    int[] sides = new int[4];
                    sides[iconLocation] = icon;
                    tab.setCompoundDrawablesWithIntrinsicBounds(sides[0], sides[1], sides[2], sides[3]);
                }
            }
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(index);
                }
            });
            tabLayout.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        setCurrentItem(Math.min(selectedIndex, Math.max(0, adapter.getCount() - 1)));
    }

    /**
     * Selects the tab but doesn't scroll the row to it, where the library's indicator animates the
     * selected tab into view.
     */
    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        selectedIndex = item;
        viewPager.setCurrentItem(item);
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            tabLayout.getChildAt(i).setSelected(i == item);
        }
    }

    /**
     * Empty, and this view keeps no page change listener; the library's indicator passes all three
     * page events on to one.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentItem(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
