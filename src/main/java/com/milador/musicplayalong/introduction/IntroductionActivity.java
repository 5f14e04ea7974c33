/*
 * Runs a three-page introduction pager that recolours the screen and swaps a bottom image on each
 * page change, and sends the user on to sign-in or to the main screen. The layout ids go in order
 * from onCreate into the adapter, which builds one IntroFragment per id; each fragment wires its
 * sign_in_button back to this activity's onClick. The sign-in receiver is registered in onCreate
 * and unregistered in onDestroy, and the page listener is added in onResume and removed in
 * onPause, so each pairs with its own lifecycle stage. onResume leaves the introduction only when
 * a user exists and the receiver reports a sign-in event.
 */
package com.milador.musicplayalong.introduction;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.milador.lib.ui.ActivityViewPagerHelper;
import com.milador.lib.ui.MiladorPagerFragmentActivity;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.ActivityStartupHelper;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelHelper;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appwidget.SignInEventReceiver;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class IntroductionActivity extends MiladorPagerFragmentActivity
implements View.OnClickListener {
    /**
     * Kept across the activity's life so onResume can ask whether a sign-in event arrived while
     * another screen was on top.
     */
    private SignInEventReceiver signInEventReceiver = new SignInEventReceiver();
    /**
     * Created lazily on the first background setup and then reused, so later page changes only
     * swap its drawable.
     */
    private ImageView backgroundImage;
    @Override
    protected void onCreate(Bundle savedInstance) {
        // Requested before super.onCreate, so the feature is already set when the base class's
        // onCreate runs.
        this.viewPagerHelper.requestViewPagerFeature(ActivityViewPagerHelper.SLIDING_CIRCLE_INDICATOR);
        super.onCreate(savedInstance);

        // The array order is the page order: index 0 is page 1, and onSetupBackground uses the
        // same positions to pick colours.
        final IntroViewPageAdapter vpAdapter
                = new IntroViewPageAdapter(getSupportFragmentManager(),
                                           new int[] {
                                                   R.layout.introduction_page_1,
                                                   R.layout.introduction_page_2,
                                                   R.layout.introduction_page_3
                                           });
        this.viewPagerHelper.setViewPagerAdapter(vpAdapter);

        // The isRegistered check keeps a second registerTo call from happening on the same
        // receiver.
        if(!this.signInEventReceiver.isRegistered()) {
            this.signInEventReceiver.registerTo(this);
        }

        SharedPrefManager pref = SharedPrefManager.shared();
        // A non-empty stored token sends the user straight to the sign-in menu without waiting for
        // a button press.
        if(!TextUtils.isEmpty(pref.getTokenIdV2())) {
            doSignUpOrSignIn();
        }
    }

    @Override
    protected void onDestroy() {
        if(this.signInEventReceiver.isRegistered()) {
            this.signInEventReceiver.unregisterFrom();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ViewPager vp = this.viewPagerHelper.getViewPager();
        if(vp != null) {
            // Applied on every resume so the background matches the page the pager is on, also
            // after returning from another screen.
            onSetupBackground(vp.getCurrentItem());
            vp.addOnPageChangeListener(this.pageChangeListener);
        }

        SharedPrefManager pref = SharedPrefManager.shared();
        AppModelHelper helper
                = AppModelHelper.appModelHelper(getApplicationContext());
        GartetorUser user = helper.getUser();
        if(user != null) {
            // Both a stored user and a received sign-in event are needed; a user alone leaves the
            // introduction showing.
            if(this.signInEventReceiver.hasReceivedSignInEvent()) {
                ActivityStartupHelper.startMainActivity2(this);
                // The flag is cleared only on this path, after the main activity has been started,
                // and finish removes this screen from the back stack.
                pref.setDisplayIntroduction(false);
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        ViewPager vp = this.viewPagerHelper.getViewPager();
        if(vp != null) {
            // Removed here so the listener added in onResume is not added twice on the next
            // resume.
            vp.removeOnPageChangeListener(this.pageChangeListener);
        }
        super.onPause();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Forwards the click to VdsAgent before handling it.
        VdsAgent.onClick(this, v);
        switch(v.getId()) {
            // Only the sign-in button is handled; clicks on any other view fall through to the
            // empty default.
            case R.id.sign_in_button:
                doSignUpOrSignIn();
                break;
            default:
                break;
        }
    }

    private void doSignUpOrSignIn() {
        ActivityStartupHelper.startSingMenu(this);
    }

    private ViewPager.OnPageChangeListener pageChangeListener
            = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Recolours only on a settled selection; scroll offsets are not used, so colours do
            // not blend during a swipe.
            onSetupBackground(position);

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private class IntroViewPageAdapter extends FragmentPagerAdapter {
        private int[] data;

        IntroViewPageAdapter(FragmentManager fm, int[] data) {
            super(fm);
            this.data = data;
        }

        @Override
        public Fragment getItem(int position) {
            return IntroFragment.newInstance(this.data[position],
                                             IntroductionActivity.this);
        }

        @Override
        public int getCount() {
            // A null array gives zero pages rather than a NullPointerException.
            return this.data == null ? 0 : this.data.length;
        }
    }

    @Instrumented
    public static class IntroFragment extends Fragment {
        private int id;
        private View.OnClickListener clickListener;

        /**
         * Layout id is kept in the arguments Bundle so it survives recreation; the listener is a
         * plain field, taken from the activity when restored.
         */
        static IntroFragment newInstance(int id, View.OnClickListener clickListener) {
            IntroFragment f = new IntroFragment();
            f.id = id;
            f.clickListener = clickListener;
            Bundle args = new Bundle();
            args.putInt("layout_id", id);
            f.setArguments(args);
            return f;
        }

        /**
         * Inflates the page from its layout id and points its sign-in button at the listener.
         */
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
            View view;

            if(getArguments() != null) {
                // The argument wins over the field, so a fragment recreated by the framework
                // (field reset to 0) still gets its layout id.
                this.id = getArguments().getInt("layout_id", this.id);
            }
            // A recreated fragment has a null listener, so it falls back to the hosting activity
            // when that activity handles clicks.
            if(this.clickListener == null && getActivity() instanceof View.OnClickListener) {
                this.clickListener = (View.OnClickListener) getActivity();
            }

            if(container != null) {
                view = inflater.inflate(this.id, container, false);

                Button button = (Button) view.findViewById(R.id.sign_in_button);
                // Not every page layout need contain a sign_in_button; pages without one are
                // inflated without a listener.
                if (button != null) {
                    button.setOnClickListener(this.clickListener);
                }
            }
            else {
                // With no container, nothing is inflated and the base implementation's view is
                // returned.
                view = super.onCreateView(inflater, null, savedInstanceState);
            }
            return view;
        }

/**
 * This override and the three after it call super and then forward the same event to VdsAgent.
 */
@Override
public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    VdsAgent.onFragmentHiddenChanged(this, hidden);
}

@Override
public void onPause() {
    super.onPause();
    VdsAgent.onFragmentPause(this);
}

@Override
public void onResume() {
    super.onResume();
    VdsAgent.onFragmentResume(this);
}

@Override
public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
}
    }

    private void onSetupBackground(int position) {
        int color;
        int img;

        ViewGroup vg = (ViewGroup) findViewById(android.R.id.content);
        if(vg != null) {

            // The default branch covers position 0 and any position beyond 2, so those all get the
            // first page's look.
            switch(position) {
                default:
                    color = Color.parseColor("#fed141");
                    img = R.drawable.img_intro_p1;
                    break;
                case 1:
                    color = Color.parseColor("#ff3eb5");
                    img = R.drawable.img_intro_p2;
                    break;
                case 2:
                    color = getResources().getColor(R.color.v2_main_c0);
                    img = R.drawable.img_intro_p3;
                    break;
            }
            vg.setBackgroundColor(color);

            // Built once: the view is added at index 0 of the content root, so it sits below the
            // content's other children, anchored bottom-centre.
            if(this.backgroundImage == null) {
                this.backgroundImage = new ImageView(getApplicationContext());
                this.backgroundImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                this.backgroundImage.setAdjustViewBounds(true);

                FrameLayout.LayoutParams  fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                if(AppUtils.isTablet(getApplicationContext())) {
                    // Margins are given in dp and converted to pixels, truncated; at a density of
                    // 2.0, 50.625 dp becomes 101 px.
                    int h_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.625f, getResources().getDisplayMetrics());
                    int t_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 298.3f, getResources().getDisplayMetrics());

                    fl.setMargins(h_margin, t_margin, h_margin, 0);
                }
                else {
                    // Phone margins: at a density of 2.0, 27 dp becomes 54 px on the sides and 142
                    // dp becomes 284 px on top.
                    int h_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27.0f, getResources().getDisplayMetrics());
                    int t_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 142.0f, getResources().getDisplayMetrics());

                    fl.setMargins(h_margin, t_margin, h_margin, 0);
                }
                this.backgroundImage.setLayoutParams(fl);
                vg.addView(this.backgroundImage,0);

                this.backgroundImage.setImageResource(img);
            }
            else {
                this.backgroundImage.setImageResource(img);
            }
        }
    }
}
