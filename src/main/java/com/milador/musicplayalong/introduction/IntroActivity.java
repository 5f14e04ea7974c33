/*
 * Shows a three-page swipeable introduction. The pages are inflated once in onCreate and handed to
 * a ViewPager through an inner adapter, with a circle indicator bound to the same pager. Tapping
 * the entry button records an analytics event and then opens the main screen if a stored user and
 * a non-empty token both exist, otherwise the login screen. Either way this screen then closes.
 * Its page start and end hooks report it under the name "Splash".
 */
package com.milador.musicplayalong.introduction;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.milador.musicplayalong.ActivityStartupHelper;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.analytic.UMengAnalyticManager;
import com.milador.musicplayalong.common.appwidget.GartetorActivity;
import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.sign.LoginActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends GartetorActivity implements View.OnClickListener
{
    /**
     * Filled once in onCreate and read by the adapter by position, so the list order is the page
     * order and its size is the page count.
     */
    List<View> viewList = new ArrayList<>();

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.intro_layout);

        findViewById(R.id.btn_into).setOnClickListener(this);
        // Inflated with no parent because the adapter attaches each page to the pager's container
        // itself.
        viewList.add(getLayoutInflater().inflate(R.layout.intro_page1_layout, null));
        viewList.add(getLayoutInflater().inflate(R.layout.intro_page2_layout, null));
        viewList.add(getLayoutInflater().inflate(R.layout.intro_page3_layout, null));

        ViewPager viewPager = (ViewPager)findViewById(R.id.view_pager);
        viewPager.setAdapter(new ViewPagerAdapter());

        CirclePageIndicator pagerIndicator = (CirclePageIndicator)findViewById(R.id.pager_indicator);
        pagerIndicator.setViewPager(viewPager);
    }


    @Override
    @Instrumented
    public void onClick(View v)
    {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.btn_into:
                setUmengAnalyticData();
                // Both a saved user and a non-empty token are needed; if either is missing the
                // user is sent to login instead of home.
                if ( isSignIn() ) {
                    goToHome();
                }
                else {
                    goToLogin();
                }
                // Called after starting the next screen, so pressing back from there does not
                // return to the introduction.
                finish();
                break;
        }
    }

    private void setUmengAnalyticData()
    {
        UMengAnalyticManager.getInstance().setAnalyticEventID("Splash_LoginButton").trace();
    }

    private boolean isSignIn()
    {
        return ( UserUtils.getUser(this) != null
                && !TextUtils.isEmpty(SharedPrefManager.shared().getTokenId()) );
    }

    private void goToLogin()
    {
        startActivity(new Intent(this, LoginActivity.class));
    }

    private void goToHome()
    {
        ActivityStartupHelper.startMainActivity2(this);
    }

    @Override
    protected void setPageStart()
    {
        MobclickAgent.onPageStart("Splash");
    }

    @Override
    protected void setPageEnd()
    {
        MobclickAgent.onPageEnd("Splash");
    }


    private class ViewPagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            return viewList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The same stored view is added and returned, so isViewFromObject can match the page
            // to its key by identity.
            container.addView(viewList.get(position));
            return viewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Removing the view on destroy lets the pager add it again when that position is
            // recreated; adding a view that still has a parent would throw.
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
    }
}
