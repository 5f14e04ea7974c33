/*
 * Hosts a view pager with title-and-icon tabs for the user's products: a playlist page and an
 * all-products page. Tab titles come from R.array.my_tab_titles and icons from
 * R.array.my_products_tab_drawables. While attached, the fragment is registered with
 * FragmentEventsManager so that onTabChange can switch tabs by title. If that call arrives before
 * the view exists, the title is stored and applied in onViewCreated through a posted runnable.
 * Each page gets its tab title as the "extra_title" argument.
 */
package com.milador.musicplayalong.user;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milador.lib.ui.MiladorBaseFragment;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appwidget.TabFragmentPagerAdapter;
import com.milador.musicplayalong.home.FragmentEventsManager;
import com.viewpagerindicator.TabPageIndicator;

public class MyProductsFragmentV3 extends MiladorBaseFragment
        implements FragmentEventsManager.ParentFragmentListener {
    /**
     * getItem uses position 1 for the all-products page; position 0, and any other position, falls
     * to the default playlist page.
     */
    public static final int INDEX_PLAYLIST = 0;
    public static final int INDEX_MY_ALL_PRODUCTS = 1;
    // Tab title requested before the view existed; applied in onViewCreated
    private String changeTabOnViewCreated;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The manager can be null, so registration is skipped in that case; onDetach does the
        // matching removal.
        FragmentEventsManager feMgr = FragmentEventsManager.getManager();
        if (feMgr != null) {
            feMgr.addParentFragmentListener(this);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Unregisters before super.onDetach so that tab-change events stop reaching a fragment
        // that is leaving its activity.
        FragmentEventsManager feMgr = FragmentEventsManager.getManager();
        if (feMgr != null) {
            feMgr.removeParentFragmentListener(this);
        }

        super.onDetach();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.viewpager_with_titletab_indicator, container, false);
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.milador_viewpager);
        final TabPageIndicator indicator = (TabPageIndicator) rootView.findViewById(R.id.milador_tab_strip);
        indicator.setTabIconLocation(1);

        // Uses the child fragment manager so the pages are nested inside this fragment, and gives
        // the adapter the application context instead of the activity.
        MyProdFragmentPagerAdapter pagerAdapter =
                new MyProdFragmentPagerAdapter(getChildFragmentManager(),
                        getContext().getApplicationContext());
        viewPager.setAdapter(pagerAdapter);
        // Connects the indicator only after the pager has its adapter, so the tabs can be built
        // from it.
        indicator.setViewPager(viewPager);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Holds a title stored by onTabChange while getView() was still null.
        if (!TextUtils.isEmpty(changeTabOnViewCreated)) {
            String[] childTitles = getResources().getStringArray(R.array.my_tab_titles);
            int pageIndex;
            // Finds the page by title; the position in the array matches the page position because
            // the adapter builds its tabs from the same array.
            for (pageIndex = 0; pageIndex < childTitles.length; pageIndex++) {
                if (TextUtils.equals(changeTabOnViewCreated, childTitles[pageIndex])) {
                    final int index = pageIndex;
                    final TabPageIndicator indicator = (TabPageIndicator) getView().findViewById(R.id.milador_tab_strip);
                    // Posting delays the switch until after onViewCreated has returned, instead of
                    // changing the page while the view is still being set up.
                    indicator.post(new Runnable() {
                        @Override
                        public void run() {
                            indicator.setCurrentItem(index);
                        }
                    });
                    // Cleared only when a title matches, so the switch happens once; a title with
                    // no match stays stored.
                    changeTabOnViewCreated = null;
                    break;
                }
            }
        }
    }

    @Override
    public boolean onTabChange(String targetTitle) {
        if (!TextUtils.isEmpty(targetTitle)) {
            String[] tags = getResources().getStringArray(R.array.my_tab_titles);
            // item advances with the array, so it gives the matching position. For example, if
            // targetTitle equals tags[1], item is 1 and the all-products tab is selected.
            int item = 0;
            for (String tag : tags) {
                if (TextUtils.equals(targetTitle, tag)) {
                    View rootView = getView();
                    // With no view yet, the title is saved for onViewCreated and false reports
                    // that no switch took place.
                    if (rootView == null) {
                        changeTabOnViewCreated = targetTitle;
                        return false;
                    } else {
                        TabPageIndicator indicator =
                                (TabPageIndicator) rootView.findViewById(R.id.milador_tab_strip);
                        if (indicator != null) {
                            indicator.setCurrentItem(item);
                        }
                    }
                    // Returns true whenever the title matches and a view exists, even if the
                    // indicator was not found.
                    return true;
                }
                item++;
            }
        }
        // Reached for an empty title or a title not found in the array.
        return false;
    }

    public static class MyProdFragmentPagerAdapter extends TabFragmentPagerAdapter {

        public MyProdFragmentPagerAdapter(FragmentManager fm, Context ctx) {
            super(fm, ctx);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            Bundle args = new Bundle();
            // Each page gets its own tab title as the "extra_title" argument.
            args.putString("extra_title", getPageTitle(position).toString());
            switch (position) {
                case INDEX_MY_ALL_PRODUCTS:
                    fragment = new MyProdAllProductsFragmentV3();
                    fragment.setArguments(args);
                    break;
                default:
                    MyProdPlaylistFragmentV3 mppFragment = new MyProdPlaylistFragmentV3();
                    mppFragment.setArguments(args);
                    fragment = mppFragment;
                    break;
            }
            return fragment;
        }

        @Override
        protected PagerIndictorTabHolder[] onCreateTabsHolder(Context context) {
            String[] titles = context.getResources().getStringArray(R.array.my_tab_titles);
            // Titles and icons are paired by index. The number of tabs follows the title count,
            // and getResourceId returns 0 for a missing or non-resource icon entry.
            TypedArray icons = context.getResources().obtainTypedArray(R.array.my_products_tab_drawables);
            PagerIndictorTabHolder[] tabs = new PagerIndictorTabHolder[titles.length];
            for (int i = 0; i < tabs.length; i++) {
                tabs[i] = new PagerIndictorTabHolder(icons.getResourceId(i, 0), titles[i]);
            }
            return tabs;
        }
    }
}
