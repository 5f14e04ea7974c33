package com.milador.lib.ui;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.milador.lib.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * The GartetorActionBar class provides a custom actionbar view with a home area,
 * a center area and two buttons.
 * 
 */
public class GartetorActionBar {
    /**
     * Each instance wraps one inflated action bar layout. The areas and button slots are looked up
     * inside it by resource id.
     */
    private ViewGroup actionBarLayout;
    private OnActionBarItemClickListener barItemClickListener;
    /**
     * One shared listener serves every view this class adds. It tells the clicks apart by identity
     * with button1/button2 first, then by parent or own id.
     */
    private ClickingHandler clickingHandler = new ClickingHandler();
    private View button1, button2;

    /**
     * Only the Builder creates instances. Every accessor checks the layout for null and returns
     * null or does nothing.
     */
    GartetorActionBar(ViewGroup layout) {
        this.actionBarLayout = layout;
    }

    /**
     * Set the GartetorActionBar item click listener.
     * 
     * @param itemClickListener
     */
    public void setOnActionBarItemClickListener(OnActionBarItemClickListener itemClickListener) {
        this.barItemClickListener = itemClickListener;
    }

    /**
     * Returns null when the layout lacks the home view or it is not a FrameLayout. Callers treat
     * null as "no home area".
     */
    private FrameLayout getHomeArea() {
        if (this.actionBarLayout != null
                && (this.actionBarLayout.findViewById(R.id.gartetor_actbar_home) instanceof FrameLayout)) {
            return (FrameLayout) this.actionBarLayout.findViewById(R.id.gartetor_actbar_home);
        }
        return null;
    }

    /**
     * Same rule as getHomeArea: null unless the center view exists and is a FrameLayout.
     */
    private FrameLayout getCenterArea() {
        if (this.actionBarLayout != null
                && (this.actionBarLayout.findViewById(R.id.gartetor_actbar_centeral) instanceof FrameLayout)) {
            return (FrameLayout) this.actionBarLayout.findViewById(R.id.gartetor_actbar_centeral);
        }
        return null;
    }

    /**
     * Get the custom actionbar view.
     * 
     * @return
     */
    public View getCustomActionBarView() {
        return this.actionBarLayout;
    }

    /**
     * Get the inner view in home area by its ID.
     * 
     * @param id
     * @return
     */
    public View getHomeAreaView(int id) {
        View homearea = getHomeArea();
        if (homearea != null) {
            return homearea.findViewById(id);
        }
        return null;
    }

    /**
     * Get the inner view in center area by its ID.
     * 
     * @param id
     * @return
     */
    public View getCenterAreaView(int id) {
        View centeral = getCenterArea();
        if (centeral != null) {
            return centeral.findViewById(id);
        }
        return null;
    }

    /**
     * Show or hidden the home area.
     * 
     * @param show
     */
    public void setShowHomeArea(boolean show) {
        View area = getHomeArea();
        if (area != null) {
            // Hiding uses INVISIBLE, not GONE, so the area keeps its space in the layout. The
            // visibility check skips setting a state that is already in place.
            if ((show == true) && (area.getVisibility() != View.VISIBLE)) {
                area.setVisibility(View.VISIBLE);
            }
            else if ((show == false) && (area.getVisibility() != View.INVISIBLE)) {
                area.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Show or hidden the center area.
     * 
     * @param show
     */
    public void setShowCenterArea(boolean show) {
        View area = getCenterArea();
        if (area != null) {
            // INVISIBLE keeps the center area's space, as in setShowHomeArea.
            if ((show == true) && (area.getVisibility() != View.VISIBLE)) {
                area.setVisibility(View.VISIBLE);
            }
            else if ((show == false) && (area.getVisibility() != View.INVISIBLE)) {
                area.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Adds the new child to the home area.
     * 
     * @param homeView
     * @see ViewGroup.addView(View)
     */
    public void addViewToHomeArea(View homeView) {
        ViewGroup homeArea = getHomeArea();
        if (homeArea != null && homeView != null) {
            // The click listener is set before the view is added. The handler reports a view as a
            // home click only while its parent is the home area, or its own id is the home id.
            homeView.setOnClickListener(clickingHandler);
            homeArea.addView(homeView);
        }
    }

    /**
     * Adds the new child to the center area.
     * 
     * @param centerView
     * @see ViewGroup.addView(View)
     */
    public void addViewToCenterArea(View centerView) {
        ViewGroup centerArea = getCenterArea();
        if (centerArea != null) {
            // AdapterView rejects setOnClickListener with an exception, so adapter views keep only
            // their own item clicks and never reach onCenterItemClicked.
            if (!(centerView instanceof AdapterView<?>)) {
                centerView.setOnClickListener(clickingHandler);
            }
            centerArea.addView(centerView);
        }
    }

    /**
     * Add the specified view as the actionbar button 1.
     * 
     * @param view
     */
    public void addActionBarButton1(View view) {
        if (this.actionBarLayout != null) {

            // The layout must contain gartetor_action_right as a ViewGroup. The cast and later calls
            // assume it.
            ViewGroup parent = (ViewGroup) this.actionBarLayout.findViewById(R.id.gartetor_action_right);

            if (view != null) {
                // The view's own id is replaced so it can be found by the button1 id. Click
                // dispatch still compares by identity with the button1 field.
                view.setId(R.id.gartetor_actbar_button1);
                view.setOnClickListener(clickingHandler);

                if (parent.getVisibility() != View.VISIBLE) {
                    parent.setVisibility(View.VISIBLE);
                }

                // Children added earlier are not removed. Only the newest view is kept as button1,
                // so an older one no longer matches onButton1Clicked.
                parent.addView(view);
                this.button1 = view;
            }
            else {
                // Passing null empties the slot: the container turns INVISIBLE (space kept), all
                // children go, and getButton1() returns null.
                if (parent.getVisibility() != View.INVISIBLE) {
                    parent.setVisibility(View.INVISIBLE);
                }

                parent.removeAllViews();
                this.button1 = null;
            }
        }
    }

    /**
     * Hide actionbar button1 from actionbar.
     */
    public void hideActionBarButton1() {
        if (this.actionBarLayout != null) {
            // GONE collapses the slot, unlike the INVISIBLE of addActionBarButton1(null). The
            // button1 field is left as is, and a later addActionBarButton1(view) makes the slot
            // VISIBLE again.
            View view = this.actionBarLayout.findViewById(R.id.gartetor_action_right);
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Add the specified view as the actionbar button 2.
     * 
     * @param view
     */
    public void addActionBarButton2(View view) {
        if (this.actionBarLayout != null) {

            // The second slot follows the same rules as addActionBarButton1, under the
            // gartetor_actbar_second_right container.
            ViewGroup parent = (ViewGroup) this.actionBarLayout.findViewById(R.id.gartetor_actbar_second_right);

            if (view != null) {
                view.setId(R.id.gartetor_actbar_button2);
                view.setOnClickListener(clickingHandler);

                if (parent.getVisibility() != View.VISIBLE) {
                    parent.setVisibility(View.VISIBLE);
                }
                parent.addView(view);
                this.button2 = view;
            }
            else {
                if (parent.getVisibility() != View.INVISIBLE) {
                    parent.setVisibility(View.INVISIBLE);
                }
                parent.removeAllViews();
                this.button2 = null;
            }
        }
    }

    /**
     * Get actionbar button 1
     * 
     * @return
     */
    public View getButton1() {
        return this.button1;
    }

    /**
     * Get actionbar button 2
     * 
     * @return
     */
    public View getButton2() {
        return this.button2;
    }

    /**
     * Listener to handle the actionbar items callback.
     * 
     */
    public static interface OnActionBarItemClickListener {
        /**
         * <p>
         * Callback method to be invoke when the actionbar home view be
         * clicked.
         * 
         * @param view
         */
        public void onHomeItemClicked(View view);

        /**
         * <p>
         * Callback method to be invoke when the actionbar center view be
         * clicked.
         * 
         * @param view
         */
        public void onCenterItemClicked(View view);

        /**
         * <p>
         * Callback method to be invoke when the actionbar button1 be
         * clicked.
         * 
         * @param view
         */
        public void onButton1Clicked(View view);

        /**
         * 
         * <p>
         * Callback method to be invoke when the actionbar button2 be
         * clicked.
         * 
         * @param view
         */
        public void onButton2Clicked(View view);
    }

    /**
     * Build the actionbar view layout.
     * 
     */
    public static class Builder {
        /**
         * The views are only stored here. They get the shared click listener and are attached to
         * the layout in build(ViewGroup).
         */
        private Activity activity;
        private View homeViews;
        private View centerViews;
        private View button1, button2;

        /**
         * Creates an GartetorActionBar builder.
         * 
         * @param act
         *                The host activity of builder.
         */
        public Builder(Activity act) {
            this.activity = act;
        }

        /**
         * Set a view to his home area of the actionbar layout.
         * 
         * @param child
         * @return GartetorActionBar.Builder
         * @see GartetorActionBar.Builder#setHomeView(View, LayoutParams)
         */
        public Builder setHomeView(View child) {
            // Default params apply only when the child has none, so params the caller has already
            // set are kept.
            if (child != null && child.getLayoutParams() == null) {
                child
                        .setLayoutParams(new FrameLayout.LayoutParams(
                                                                      FrameLayout.LayoutParams.WRAP_CONTENT,
                                                                      FrameLayout.LayoutParams.WRAP_CONTENT,
                                                                      Gravity.CENTER));
            }
            this.homeViews = child;
            return this;
        }

        /**
         * Set a view to his home area of the actionbar layout.
         * 
         * @param child
         * @param layoutParam
         * @return GartetorActionBar.Builder
         * @see GartetorActionBar.Builder#setHomeView(View)
         */
        public Builder setHomeView(View child, LayoutParams layoutParam) {
            // A null layoutParam leaves the child's existing params untouched.
            if (layoutParam != null && child != null) {
                child.setLayoutParams(layoutParam);
            }
            this.homeViews = child;
            return this;
        }

        /**
         * Set a view to his center area of the actionbar layout.
         * 
         * @param child
         * @return GartetorActionBar.Builder
         * @see GartetorActionBar.Builder#setCenterView(View, LayoutParams)
         */
        public Builder setCenterView(View child) {
            if (child != null && child.getLayoutParams() == null) {
                child
                        .setLayoutParams(new FrameLayout.LayoutParams(
                                                                      FrameLayout.LayoutParams.WRAP_CONTENT,
                                                                      FrameLayout.LayoutParams.WRAP_CONTENT,
                                                                      Gravity.CENTER));
            }
            this.centerViews = child;
            return this;
        }

        /**
         * Set a view to his center area of the actionbar layout.
         * 
         * @param child
         * @param layoutParam
         * @return GartetorActionBar.Builder
         * @see GartetorActionBar.Builder#setCenterView(View)
         */
        public Builder setCenterView(View child, LayoutParams layoutParam) {
            if (layoutParam != null && child != null) {
                child.setLayoutParams(layoutParam);
            }
            this.centerViews = child;
            return this;
        }

        /**
         * Set a view to the button1 area of the actionbar layout.
         * 
         * @param child
         * @return GartetorActionBar.Builder
         * @see GartetorActionBar.Builder#setButton1View(View, LayoutParams).
         */
        public Builder setButton1View(View child) {
            if (child != null && child.getLayoutParams() == null) {
                // LayoutParams here is FrameLayout.LayoutParams, from the import. Buttons center
                // vertically only, while the home and center views center on both axes.
                LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                                                      Gravity.CENTER_VERTICAL);
                child.setLayoutParams(param);
            }
            this.button1 = child;
            return this;
        }

        /**
         * Set a view to the button1 area of the actionbar layout.
         * 
         * @param child
         * @param layoutParam
         * @return GartetorActionBar.Builder
         * @see GartetorActionBar.Builder#setButton1View(View)
         */
        public Builder setButton1View(View child, LayoutParams layoutParam) {
            if (layoutParam != null && child != null) {
                child.setLayoutParams(layoutParam);
            }
            this.button1 = child;
            return this;
        }

        /**
         * Set a view to the button2 area of the actionbar layout.
         * 
         * @param child
         * @return GartetorActionBar.Builder
         * @see GartetorActionBar.Builder#setButton2View(View, LayoutParams).
         */
        public Builder setButton2View(View child) {
            if (child != null && child.getLayoutParams() == null) {
                LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                                                      Gravity.CENTER_VERTICAL);
                child.setLayoutParams(param);
            }
            this.button2 = child;
            return this;
        }

        /**
         * Set a view to the button2 area of the actionbar layout.
         * 
         * @param child
         * @param layoutParam
         * @return GartetorActionBar.Builder
         * @see GartetorActionBar.Builder#setButton2View(View)
         */
        public Builder setButton2View(View child, LayoutParams layoutParam) {
            if (layoutParam != null && child != null) {
                child.setLayoutParams(layoutParam);
            }
            this.button2 = child;
            return this;
        }

        /**
         * Build the GartetorActionBar view.
         * 
         * @param activity
         * @param helper
         * @return GartetorActionBar
         */
        public GartetorActionBar build(Activity activity, ActivityHelper helper) {
            // The activity argument is used only for the helper call. Inflation still uses the
            // activity given to the constructor, and without a helper nothing is attached.
            GartetorActionBar bandzoactionbar = build();
            if (activity != null && helper != null) {
                helper.setActionBarCustomView(activity, bandzoactionbar.getCustomActionBarView());
            }
            return bandzoactionbar;
        }

        /**
         * Build the GartetorActionBar view.
         * 
         * @return GartetorActionBar
         */
        public GartetorActionBar build() {
            // The content view serves only as the inflate parent; the bar is not added to it.
            ViewGroup top = (ViewGroup) activity.findViewById(android.R.id.content);
            return build(top);
        }

        /**
         * Build the GartetorActionBar with the parent ViewGroup.
         * 
         * @param parent
         *                - used to generate LayoutParams but may can not
         *                attach the final view to.
         * @return GartetorActionBar
         */
        public GartetorActionBar build(ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup actionbarlayout = (ViewGroup) inflater
                    .inflate(R.layout.gartetor_actionbar_layout, parent, false);
            GartetorActionBar bandzoactionbar = new GartetorActionBar(actionbarlayout);

            if (this.homeViews != null) {
                bandzoactionbar.addViewToHomeArea(homeViews);
            }

            if (this.centerViews != null) {
                bandzoactionbar.addViewToCenterArea(centerViews);
            }

            // Both branches end in addActionBarButton1. The null case hides and empties an unused
            // slot, so it shows no leftover content from the layout.
            if (this.button1 != null) {
                bandzoactionbar.addActionBarButton1(this.button1);
            }
            else {
                bandzoactionbar.addActionBarButton1(null);
            }

            if (this.button2 != null) {
                bandzoactionbar.addActionBarButton2(this.button2);
            }
            else {
                bandzoactionbar.addActionBarButton2(null);
            }
            return bandzoactionbar;
        }
    }

    private class ClickingHandler implements View.OnClickListener {
        @Override
        @Instrumented
        public void onClick(View v) {
            // The analytics hook runs for every click, even when no listener is set.
            VdsAgent.onClick(this, v);
            if (actionBarLayout != null && barItemClickListener != null) {

                // Buttons are matched before the id checks, because a button's parent is its own
                // container and would fit neither the home nor the center case.
                if (GartetorActionBar.this.button1 == v) {
                    barItemClickListener.onButton1Clicked(v);
                }
                else if (GartetorActionBar.this.button2 == v) {
                    barItemClickListener.onButton2Clicked(v);
                }
                else {

                    // This matches a view added directly to an area, or the area itself. Clicks
                    // that fit neither case are dropped without a callback.
                    if (R.id.gartetor_actbar_home == ((View) v.getParent()).getId()
                            || R.id.gartetor_actbar_home == v.getId()) {
                        barItemClickListener.onHomeItemClicked(v);
                    }
                    else if (R.id.gartetor_actbar_centeral == ((View) v.getParent()).getId()
                            || R.id.gartetor_actbar_centeral == v.getId()) {
                        barItemClickListener.onCenterItemClicked(v);
                    }
                }
            }
        }
    }
}
