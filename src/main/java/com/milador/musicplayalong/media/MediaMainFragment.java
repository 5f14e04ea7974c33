/*
 * Hosts a tabbed pager of media lists and answers the parent's tab-change queries. onCreateView
 * inflates a ViewPager with a TabPageIndicator and fills it from MediaFragmentPagerAdapter, which
 * maps page positions to four child fragments and makes one tab holder per entry of
 * media_tab_titles. The fragment joins FragmentEventsManager as a parent listener from onAttach to
 * onDetach, and adds an instrument menu listener to GartetorHomeActivity from onResume to onPause.
 * onTabChange reports whether a tag equals one of the same titles the tabs show.
 */
package com.milador.musicplayalong.media;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milador.lib.ui.MiladorBaseFragment;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity3.MusicStore;
import com.milador.musicplayalong.common.appwidget.TabFragmentPagerAdapter;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.home.FragmentEventsManager;
import com.milador.musicplayalong.home.OnInstrumentMenuChangedListener;
import com.viewpagerindicator.TabPageIndicator;

public class MediaMainFragment
        extends MiladorBaseFragment
        implements FragmentEventsManager.ParentFragmentListener {
    public static final int INDEX_SPECIAL_PACKAGEDS = 0;
    public static final int INDEX_HOT = 1;
    public static final int INDEX_RECENT = 2;
    public static final int INDEX_GARTETOR = 3;

    /**
     * Read from the "extra_tag" argument in onAttach; stays null when no arguments were set.
     */
    private String tabTag;
    @Override
    public void onResume() {
        super.onResume();

        // The listener is added only under GartetorHomeActivity, and onPause removes it under the
        // same check.
        if(getActivity() instanceof GartetorHomeActivity) {
            GartetorHomeActivity activity = (GartetorHomeActivity)getActivity();
            activity.addOnInstrumentMenuChangedListener(this.menuChangedListener);
        }
    }

    @Override
    public void onPause() {
        if(getActivity() instanceof GartetorHomeActivity) {
            GartetorHomeActivity activity = (GartetorHomeActivity)getActivity();
            activity.removeOnInstrumentMenuChangedListener(this.menuChangedListener);
        }

        super.onPause();
    }

    private OnInstrumentMenuChangedListener menuChangedListener
            = new OnInstrumentMenuChangedListener() {
        @Override
        public void onInstrumentPrepared() {

        }

        @Override
        public void onInstrumentChanged(MusicStore selectedInstrument) {

        }
    };


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Arguments are read here, before any view exists, so tabTag is set by the time
        // onCreateView runs.
        Bundle bundle = getArguments();
        if(bundle != null) {
            this.tabTag = bundle.getString("extra_tag");
        }

        Log.i(getClass().getSimpleName(), "onAttach...tabTag" + this.tabTag);

        FragmentEventsManager feMgr
                = FragmentEventsManager.getManager();
        // getManager can return null, in which case this fragment is never registered and onDetach
        // skips removal too.
        if(feMgr != null) {
            feMgr.addParentFragmentListener(this);
        }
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
        FragmentEventsManager feMgr
                = FragmentEventsManager.getManager();
        if(feMgr != null) {
            feMgr.removeParentFragmentListener(this);
        }
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching (false), since the fragment framework adds the returned view
        // to the container itself.
        View rootView = inflater.inflate(R.layout.viewpager_with_titletab_indicator,
                                         container,
                                         false);
        ViewPager viewPager = (ViewPager)rootView.findViewById(R.id.milador_viewpager);
        TabPageIndicator indicator
                = (TabPageIndicator)rootView.findViewById(R.id.milador_tab_strip);

        indicator.setTabIconLocation(1);

        MediaFragmentPagerAdapter pagerAdapter
                = new MediaFragmentPagerAdapter(getChildFragmentManager(),
                                                getContext().getApplicationContext());
        viewPager.setAdapter(pagerAdapter);
        // Must follow setAdapter, so the indicator can read the adapter's tab holders when it
        // binds to the pager.
        indicator.setViewPager(viewPager);

        return rootView;
    }

    /**
     * Returns true on the first title equal to the tag: with titles {A, B, C, D} and tag "B" the
     * loop stops at the second entry. A null tag, or one not in the array, returns false.
     */
    @Override
    public boolean onTabChange(String tag) {
        boolean focused = false;
        String[] tabs = getResources().getStringArray(R.array.media_tab_titles);
        for(String title : tabs) {
            if(TextUtils.equals(tag, title)) {
                Log.i("MediaMain", "onTabChange ........");
                focused = true;
                break;
            }
        }

        return focused;
    }

    public static class MediaFragmentPagerAdapter
            extends TabFragmentPagerAdapter {

        public MediaFragmentPagerAdapter(FragmentManager fm, Context ctx) {
            super(fm, ctx);
        }

        @Override
        public Fragment getItem(int position) {
            MiladorBaseFragment fragment;

            switch(position) {
                // Default shares the case 0 branch, so any position outside 0 to 3 yields a
                // MediaHotFragment instead of a null page.
                default:
                case 0:
                    fragment = new MediaHotFragment();
                    break;
                // Positions 1, 2 and 3 map to the recent, friends and bandzos fragments through
                // the INDEX_ constants.
                case INDEX_HOT:
                    fragment = new MediaRecentFragment();
                    break;
                case INDEX_RECENT:
                    fragment = new MediaFriendsFragment();
                    break;
                case INDEX_GARTETOR:
                    fragment = new MediaBandzosFragment();
                    break;
            }

            return fragment;
        }

        @Override
        protected PagerIndictorTabHolder[] onCreateTabsHolder(Context mContext) {
            String[] titles
                    = mContext.getResources().getStringArray(R.array.media_tab_titles);
            // One holder per title, so the tab count follows the string array's length, and every
            // tab uses the same drawable with its own title.
            PagerIndictorTabHolder[] tabs
                    = new PagerIndictorTabHolder[titles.length];

            for(int i = 0 ; i < tabs.length ; i++) {
                tabs[i] = new PagerIndictorTabHolder(R.drawable.img_bookcase_new,
                                                     titles[i]);
            }
            return tabs;
        }
    }
}
