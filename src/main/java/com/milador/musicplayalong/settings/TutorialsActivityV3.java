/*
 * Shows a swipeable tutorial of three coach-mark images on the login background, with a sliding
 * circle page indicator. The activity resolves the image resource ids and hands them to a
 * FragmentPagerAdapter. The adapter creates one TutorialFragment per id. Each fragment decodes its
 * bitmap when its view state is restored, caches it in a field and recycles it when detached from
 * the activity.
 */
package com.milador.musicplayalong.settings;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.milador.lib.ui.ActivityViewPagerHelper;
import com.milador.lib.ui.MiladorBaseFragment;
import com.milador.lib.ui.MiladorPagerFragmentActivity;
import com.milador.lib.utility.BitmapUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.GartetorCoachMarkUtils;
import com.umeng.analytics.MobclickAgent;

public class TutorialsActivityV3 extends MiladorPagerFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The indicator feature is requested before super.onCreate is called.
        viewPagerHelper.requestViewPagerFeature(ActivityViewPagerHelper.SLIDING_CIRCLE_INDICATOR);
        super.onCreate(savedInstanceState);
        ActionBarHelper.getGartetorActionBar(this, activityHelper,
                getString(R.string.setting_system_tutorials), true, null);
        viewPagerHelper.setBackgroundImage(R.drawable.bg_login);

        // Resource ids found by coach-mark name. Their order sets the page order: main page,
        // product detail, then player.
        int[] coachMarks = new int[]{
                GartetorCoachMarkUtils.getCoachMarkResource("coach_page_main"),
                GartetorCoachMarkUtils.getCoachMarkResource("coach_page_product_detail"),
                GartetorCoachMarkUtils.getCoachMarkResource("coach_page_player"),
        };
        TutorialAdapter adapter = new TutorialAdapter(getSupportFragmentManager(),
                coachMarks);
        viewPagerHelper.setViewPagerAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Serves one page per coach-mark id, at the same index as in the array.
     */
    private class TutorialAdapter extends FragmentPagerAdapter {
        private int[] coachMarks;
        public TutorialAdapter(FragmentManager fm, int[] coachMarks) {
            super(fm);
            this.coachMarks = coachMarks;
        }

        @Override
        public Fragment getItem(int position) {
            return TutorialFragment.newInstance(coachMarks[position]);
        }

        @Override
        public int getCount() {
            // A null array is treated as empty, so the pager shows no pages instead of failing.
            return coachMarks == null ? 0 : coachMarks.length;
        }
    }

    /**
     * Displays one coach-mark image. The resource id travels in the fragment arguments, so it
     * survives recreation. The decoded bitmap lives in a field from its first decode until
     * onDetach.
     */
    public static class TutorialFragment extends MiladorBaseFragment {
        private Bitmap coachMark;

        /**
         * Stores the id under "img_res", the key onViewStateRestored reads back.
         */
        static final TutorialFragment newInstance(int coachMark) {
            Bundle args = new Bundle();
            args.putInt("img_res", coachMark);
            TutorialFragment fragment = new TutorialFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout view = new FrameLayout(container.getContext());
            ImageView imageView = new ImageView(view.getContext());
            // The ImageView gets android.R.id.custom so that onViewStateRestored and onDestroyView
            // can find it again through getView().
            imageView.setId(android.R.id.custom);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            view.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            return view;
        }

        @Override
        public void onViewStateRestored(Bundle savedInstanceState) {
            super.onViewStateRestored(savedInstanceState);
            // Decodes only when no bitmap is cached. After onDetach clears the field, the next
            // restore decodes the image again.
            if (coachMark == null) {
                int resId = getArguments().getInt("img_res");
                coachMark = BitmapFactory.decodeResource(getResources(), resId);
            }
            // decodeResource can return null, and the view lookup is checked before casting, so a
            // missing bitmap or view just leaves the image empty.
            if (coachMark != null && getView() != null && getView().findViewById(android.R.id.custom) instanceof ImageView) {
                ((ImageView)getView().findViewById(android.R.id.custom)).setImageBitmap(coachMark);
            }
        }

        @Override
        public void onDestroyView() {
            if (getView() != null && getView().findViewById(android.R.id.custom) instanceof ImageView) {
                // Runs before super.onDestroyView, while getView() still returns the view that
                // holds the ImageView. The cached bitmap itself is left for onDetach.
                BitmapUtils.recycleImageWithoutRecycling((ImageView) getView().findViewById(android.R.id.custom));
            }
            super.onDestroyView();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            if (coachMark != null) {
                // Recycles the bitmap and clears the field, so a later restore decodes a fresh
                // bitmap.
                coachMark.recycle();
                coachMark = null;
            }
        }
    }
}
