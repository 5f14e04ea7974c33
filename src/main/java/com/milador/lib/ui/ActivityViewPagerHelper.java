/*
 * Builds a view pager screen in one of four layouts chosen by a feature constant. initViewPager
 * inflates the layout, finds the pager and its tab or circle indicator, and keeps the inflated
 * view as pending content. setViewPagerToContentView (from ActivityHelper.onStart once an adapter
 * exists) or onFragmentViewCreated later binds the indicator to the pager and drops that pending
 * view. An adapter may be set before or after initialization, because the setters push it to an
 * existing pager and initViewPager applies one set earlier. destory clears the pager, adapter and
 * indicator references.
 */
package com.milador.lib.ui;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.milador.lib.R;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.TabPageIndicator;

public class ActivityViewPagerHelper {

    /**
     * These values select the layout in initViewPager; any other value inflates nothing.
     */
    public static final int SLIDING_TAB = 1;
    public static final int VIEW_PAGER_ONLY = 2;
    public static final int SLIDING_TAB_DUAL_FRAGMENT = 3;
    public static final int SLIDING_CIRCLE_INDICATOR = 4;

    private int viewPagerFeature = VIEW_PAGER_ONLY;

    private CirclePageIndicator circlePageIndicator;
    private TabPageIndicator tabPageIndicator;
    private ImageView backgroundImage;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private boolean isInitilized;
    /**
     * Pending content set by initViewPager or setPreparedPagerView and nulled once
     * setViewPagerToContentView or onFragmentViewCreated consumes it.
     */
    private View waittingForSetContentView;
    /**
     * An optional view stacked above the pager; it is used once and then cleared.
     */
    private View upperIndictorView;


    ActivityViewPagerHelper() {
    }

    /**
     * sets the view pager feature, default is {@link #VIEW_PAGER_ONLY}
     * 
     * @param viewPagerFeature
     */
    public void requestViewPagerFeature(int viewPagerFeature) {
        this.viewPagerFeature = viewPagerFeature;
    }

    public PagerAdapter getViewPagerAdapter() {
        return pagerAdapter;
    }

    public TabPageIndicator getTabPageIndicator() {
        return tabPageIndicator;
    }

    public CirclePageIndicator getCirclePageIndicator() {
        return circlePageIndicator;
    }

    public int getViewPagerFeature() {
        return viewPagerFeature;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * adds the view to the android.R.id.custom container next to the view pager
     * @param view
     */
    public void setViewUnderCircleIndicator(View view){
        // The android.R.id.custom container is looked up under the pager's direct parent, so
        // nothing happens before initViewPager has found a pager or when the layout lacks that id.
        if(view!=null && viewPager!=null) {
            ViewParent parent = viewPager.getParent();
            if (parent instanceof View) {
                View rootView = (View) parent;
                View customContainer = rootView.findViewById(android.R.id.custom);
                if (customContainer instanceof ViewGroup) {
                    ((ViewGroup) customContainer).addView(view);
                }
            }
        }
    }
    public void setViewUpperIndicator(View view){
       upperIndictorView = view;
    }
    /**
     * wraps the adapter so its pages show the given icons
     * 
     * @param adapter
     * @param titleIcons
     */
    public void setViewPagerAdapter(PagerAdapter adapter, int[] titleIcons) {
        if (adapter != null) {
            // A null adapter is ignored here, whereas the single-argument overload stores null and
            // clears the pager's adapter.
            PagerIconTabAdapter iconPagerAdapter = new PagerIconTabAdapter(adapter);
            iconPagerAdapter.setPageIconResIds(titleIcons);
            pagerAdapter = iconPagerAdapter;
            if(viewPager!=null){
                viewPager.setAdapter(pagerAdapter);
            }
        }

    }

    public void setViewPagerAdapter(PagerAdapter adapter) {
        this.pagerAdapter = adapter;
        if(viewPager!=null){
            viewPager.setAdapter(pagerAdapter);
        }
    }

    /**
     * tabPageIndicator.setViewPager will do page tab sets
     * so when you call the method 
     * {@link android.support.v4.view.PagerAdapter#getPageTitle(int)} 
     * just give the title for page tab
     */
    private void setViewPagerToTabComponent(){
        // The tab indicator takes precedence, so at most one indicator is bound.
        if(viewPager!=null){
            if(tabPageIndicator!=null){
                tabPageIndicator.setViewPager(viewPager);
            }else if(circlePageIndicator!=null){
                circlePageIndicator.setViewPager(viewPager);
            }
        }
    }
    public View getPreparedPagerView() {
        return waittingForSetContentView;
    }

    /**
     * sets the view that {@link #setViewPagerToContentView(Activity)} puts as content view
     * 
     * @param view
     */
    public void setPreparedPagerView(View view) {
        this.waittingForSetContentView = view;
    }

    void setViewPagerToContentView(final Activity activity) {
        if (activity != null && waittingForSetContentView != null) {
            View result=waittingForSetContentView;
            // Pending content and the upper view are wrapped in a vertical LinearLayout. The
            // indicator wraps its height, while the pager has height 0 and weight 1, so it fills
            // the remaining space. upperIndictorView is nulled so it is added only once.
            if(upperIndictorView!=null){
                View mIndictor=upperIndictorView;
                upperIndictorView=null;
                LinearLayout linearLayout=new LinearLayout(result.getContext());
                result = linearLayout;
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams indicatorParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams viewPagerParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1.0f);

                linearLayout.addView(mIndictor,indicatorParams);
                linearLayout.addView(waittingForSetContentView,viewPagerParams);
            }
                setViewPagerToTabComponent();
                // In dual-fragment mode the activity's content view is left unchanged; only the
                // binding and the clearing of pending content happen.
                if (viewPagerFeature != SLIDING_TAB_DUAL_FRAGMENT) {
                    activity.setContentView(result);
                }
                waittingForSetContentView = null;

        }
    }

    /**
     * The fragment path binds the indicator and drops pending content without touching the
     * activity's content view.
     */
    void onFragmentViewCreated() {
            setViewPagerToTabComponent();
            waittingForSetContentView = null;
    }

    /**
     * Returns the inflated root only for the two tab modes, and null otherwise. In the other modes
     * the inflated view may itself be the ViewPager.
     */
    View initViewPager(Activity activity, int viewPagerFeature) {
        View rootView = null;
        if (activity != null) {
            switch (viewPagerFeature) {
                case SLIDING_CIRCLE_INDICATOR:
                    waittingForSetContentView = inflaterView(activity, R.layout.viewpager_with_circle_indicator);
                    if(waittingForSetContentView instanceof ViewPager){
                        viewPager = (ViewPager) waittingForSetContentView;
                    }else {
                        viewPager = (ViewPager) waittingForSetContentView.findViewById(R.id.milador_viewpager);
                    }
                    circlePageIndicator = (CirclePageIndicator) waittingForSetContentView
                                .findViewById(R.id.milador_tab_strip);
                    backgroundImage = (ImageView) waittingForSetContentView
                                .findViewById(R.id.milador_background_image);
                    break;
                case VIEW_PAGER_ONLY:
                    waittingForSetContentView = inflaterView(activity, R.layout.milador_viewpager_layout);
                    if(waittingForSetContentView instanceof ViewPager){
                        viewPager = (ViewPager) waittingForSetContentView;
                    }else {
                        viewPager = (ViewPager) waittingForSetContentView.findViewById(R.id.milador_viewpager);
                    }
                    break;
                case SLIDING_TAB_DUAL_FRAGMENT:
                case SLIDING_TAB:
                    // In dual-fragment mode the root goes back to the caller and is not kept as
                    // pending content.
                    rootView = inflaterView(activity, R.layout.viewpager_with_titletab_indicator);

                    if (viewPagerFeature != SLIDING_TAB_DUAL_FRAGMENT) {
                        waittingForSetContentView = rootView;
                    }
                    viewPager = (ViewPager) rootView.findViewById(R.id.milador_viewpager);
                    tabPageIndicator = (TabPageIndicator) rootView.findViewById(R.id.milador_tab_strip);
                    break;
                default:

            }

            // If an adapter was set before initialization, the indicators are bound now. The
            // prepared view is dropped only in dual-fragment mode.
            if (viewPager != null && pagerAdapter != null) {
                viewPager.setAdapter(pagerAdapter);
                if (tabPageIndicator != null) {
                    tabPageIndicator.setViewPager(viewPager);
                }
                if (circlePageIndicator != null) {
                    circlePageIndicator.setViewPager(viewPager);
                }
                // When an adapter was already present, dual-fragment mode has nothing left to
                // install, so pending content is cleared here.
                if (viewPagerFeature == SLIDING_TAB_DUAL_FRAGMENT) {
                    waittingForSetContentView = null;
                }
            }
            // Marked initialized whenever an activity was given, even for an unknown feature that
            // inflated nothing.
            isInitilized = true;
        }
        return rootView;
    }

    public void setBackgroundImage(int resId) {
        // Requires SLIDING_CIRCLE_INDICATOR initialization, the only path that assigns
        // backgroundImage.
        backgroundImage.setImageResource(resId);
        backgroundImage.setVisibility(View.VISIBLE);
    }

    public boolean isInitilized() {
        return isInitilized;
    }

    private View inflaterView(Activity activity, int layout) {
        // Only positive layout ids are inflated, and they are inflated without a parent, so the
        // view is not attached anywhere yet.
        if (activity != null && layout > 0) {
            return activity.getLayoutInflater().inflate(layout, null, false);
        }
        return null;
    }
    synchronized void  destory(){
        // The wrapper's inner adapter is detached before the wrapper itself is dropped.
        if(pagerAdapter instanceof PagerIconTabAdapter){
            ((PagerIconTabAdapter)pagerAdapter).setCustomPagerAdapter(null);
        }
        pagerAdapter=null;
        viewPager=null;
        tabPageIndicator=null;
        isInitilized=false;
        circlePageIndicator=null;
    }
}
