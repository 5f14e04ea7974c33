/*
 * Hosts the store's tabbed pages: a ViewPager whose pages come from StoreFragmentPagerAdapter,
 * tied to a TabPageIndicator, with one page for each title in the store_tab_titles array. While
 * attached it is registered with FragmentEventsManager as a parent listener, so onTabChange can
 * switch to the tab whose title matches. If the view does not exist yet, the title is kept in
 * changeTabOnViewCreated and applied in onViewCreated. Each page receives its tab title as the
 * "extra_title" argument, which the hot page compares with the target of fragment events.
 */
package com.milador.musicplayalong.store;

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

public class StoreMainFragmentV3 extends MiladorBaseFragment implements FragmentEventsManager.ParentFragmentListener {

    /**
     * getItem maps page positions to fragments through these constants, while titles and icons are
     * taken from the resource arrays at the same positions.
     */
    public final static int INDEX_FREE = 0;
    public final static int INDEX_HOT = 1;
    public final static int INDEX_TEACHING_MATERIAL = 2;
    public final static int INDEX_EXAM_LEVEL = 3;
    public final static int INDEX_CATEGORY = 4;

    private ViewPager viewPager;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // getManager may return null, in which case this fragment receives no tab events; the
        // listener is removed again in onDetach.
        FragmentEventsManager feMgr = FragmentEventsManager.getManager();
        if (feMgr != null)
            feMgr.addParentFragmentListener(this);
    }

    @Override
    public void onDetach()
    {
        FragmentEventsManager feMgr = FragmentEventsManager.getManager();
        if (feMgr != null)
            feMgr.removeParentFragmentListener(this);

        super.onDetach();
    }

    @Override
    public boolean onTabChange(String targetTitle)
    {
        // The first title equal to targetTitle wins; an unknown title returns false, and so does a
        // match found before the view exists, once the title has been stored.
        String[] childTitles = getResources().getStringArray(R.array.store_tab_titles);
        for (int i = 0; i < childTitles.length; ++i)
        {
            if (!TextUtils.equals(targetTitle, childTitles[i]))
                continue;

            if (getView() == null)
                changeTabOnViewCreated = targetTitle;
            else
            {
                TabPageIndicator indicator = (TabPageIndicator) getView().findViewById(R.id.milador_tab_strip);
                indicator.setCurrentItem(i);
                return true;
            }

            return false;
        }

        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.viewpager_with_titletab_indicator, container, false);

        viewPager = (ViewPager) rootView.findViewById(R.id.milador_viewpager);
        final TabPageIndicator indicator = (TabPageIndicator) rootView.findViewById(R.id.milador_tab_strip);
        indicator.setTabIconLocation(1);

        // The child fragment manager makes the pages belong to this fragment.
        FragmentManager fragmentManager = super.getChildFragmentManager();
        // The application context is passed so the adapter can read the tab titles and icons from
        // resources.
        StoreFragmentPagerAdapter pagerAdapter = new StoreFragmentPagerAdapter(fragmentManager, this.getContext().getApplicationContext());

        viewPager.setAdapter(pagerAdapter);
        indicator.setViewPager(viewPager);

        return rootView;
    }

    /**
     * Title waiting to be shown once the view exists; null or empty means none.
     */
    private String changeTabOnViewCreated;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (!TextUtils.isEmpty(changeTabOnViewCreated))
        {
            String[] childTitles = getResources().getStringArray(R.array.store_tab_titles);
            for (int i = 0; i < childTitles.length; ++i)
            {
                if (!TextUtils.equals(changeTabOnViewCreated, childTitles[i]))
                    continue;

                final int pageIndex = i;
                final TabPageIndicator indicator = (TabPageIndicator) getView().findViewById(R.id.milador_tab_strip);
                // The page change is posted to the indicator and runs on the UI thread after
                // onViewCreated returns, not during it.
                indicator.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        indicator.setCurrentItem(pageIndex);
                    }
                });

                // Cleared so the stored tab is applied only once.
                changeTabOnViewCreated = null;
                return;
            }
        }
    }

    public static class StoreFragmentPagerAdapter extends TabFragmentPagerAdapter {

        public StoreFragmentPagerAdapter(FragmentManager fm, Context ctx)
        {
            super(fm, ctx);
        }

        @Override
        public Fragment getItem(int position)
        {
            Bundle args = new Bundle();
            // Every page gets its tab title as "extra_title"; positions outside the five indexes
            // fall back to the free page.
            args.putString("extra_title", getPageTitle(position).toString());

            Fragment fragment;
            switch (position){
                case INDEX_FREE:
                    fragment = new StoreFreeFragmentV3();
                    break;
                case INDEX_HOT:
                    fragment = new StoreHotFragmentV3();
                    break;
                case INDEX_TEACHING_MATERIAL:
                    fragment = new StoreTeachingMaterialFragmentV3();
                    break;
                case INDEX_EXAM_LEVEL:
                    fragment = new TestLevelProductsFragmentV3();
                    break;
                case INDEX_CATEGORY:
                    fragment = new StoreCategoryFragmentV3();
                    break;
                default:
                    fragment = new StoreFreeFragmentV3();
                    break;
            }

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected PagerIndictorTabHolder[] onCreateTabsHolder(Context context)
        {
            // One holder is built per title, with its icon taken from store_tab_drawables at the
            // same index, or 0 when that entry has no resource.
            String[] titles = context.getResources().getStringArray(R.array.store_tab_titles);
            TypedArray icons = context.getResources().obtainTypedArray(R.array.store_tab_drawables);
            PagerIndictorTabHolder[] tabs = new PagerIndictorTabHolder[titles.length];
            for (int i = 0; i < tabs.length; ++i)
            {
                tabs[i] = new PagerIndictorTabHolder(icons.getResourceId(i, 0), titles[i]);
            }

            return tabs;
        }
    }
}
