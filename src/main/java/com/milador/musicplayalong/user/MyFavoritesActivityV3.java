/*
 * Hosts the favorites screen as a two-page pager, with products first and media second and tab
 * titles from a string array. A home action receiver is registered once in onCreate and
 * unregistered in onDestroy. Each pause stops CoverView's MP3 playback.
 */
package com.milador.musicplayalong.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.milador.lib.ui.MiladorBaseFragment;
import com.milador.lib.ui.MiladorPagerFragmentActivity;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.widget.CoverView;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.home.HomeActionReceiver;

public class MyFavoritesActivityV3 extends MiladorPagerFragmentActivity {
    /**
     * These indices fix the page order and must match the order of my_favorites_titles.
     */
    private static final int INDEX_PRODUCTS = 0;
    private static final int INDEX_MEDIA = 1;
    /**
     * When a home action arrives, this screen finishes unless the receiver's activity is
     * GartetorHomeActivity.
     */
    private HomeActionReceiver homeActionReceiver = new HomeActionReceiver(this) {
        @Override
        protected void onAction(Context context, Intent data) {
            if (!(activity instanceof GartetorHomeActivity)) {
                activity.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstance) {
        viewPagerHelper.requestViewPagerFeature(2);
        super.onCreate(savedInstance);

        String[] titles = getResources().getStringArray(R.array.my_favorites_titles);
        FavoritePagerAdapter adapter = new FavoritePagerAdapter(getSupportFragmentManager(), titles);
        viewPagerHelper.setViewPagerAdapter(adapter);

        ActionBarHelper.getGartetorActionBar(this, activityHelper, getString(R.string.my_fav_actionbar_title), true, null);

        // The isRegistered guard keeps the receiver from being registered twice; onDestroy checks
        // the same flag before unregistering.
        if (!homeActionReceiver.isRegistered()) {
            homeActionReceiver.registerTo(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (homeActionReceiver.isRegistered()) {
            homeActionReceiver.unregisterFrom();
        }
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
        CoverView.stopMP3(null);
    }

    /**
     * Static, so the adapter holds no reference to the activity; FragmentPagerAdapter asks getItem
     * for each position once and then reuses the fragment held by the fragment manager.
     */
    public static class FavoritePagerAdapter extends FragmentPagerAdapter {
        private String[] titles;

        public FavoritePagerAdapter(FragmentManager fm, String[] titles) {
            super(fm);
            this.titles = titles;
        }

        @Override
        public Fragment getItem(int position) {
            // Only positions 0 and 1 map to a page, and getCount follows the title array, so the
            // array must hold no more than two titles for every position to get a fragment.
            MiladorBaseFragment fragment = null;
            switch (position) {
                case INDEX_PRODUCTS:
                    fragment = new MyFavoriteProductFragmentV3();
                    break;
                case INDEX_MEDIA:
                    fragment = new MyFavoriteMediaFragmentV3();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return titles == null ? 0 : titles.length;
        }
    }
}
