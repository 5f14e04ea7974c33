/*
 * Hosts a single full-screen DaulFragment in the activity's content area and lets subclasses shape
 * that fragment through protected hook methods instead of writing fragment classes. Each activity
 * lifecycle callback is passed on to the shared ActivityHelper, which also handles progress
 * dialogs, ModelApi wiring and being told of activity launches. The activity creates fragment
 * index 0 on a fresh start, re-finds it after a restore, and swaps it with switchToFrame. When the
 * host is a MiladorDaulFragmentActivity, the fragment calls the matching hook for each of its
 * callbacks. Setup-style hooks run after the fragment's super call, and teardown- or event-style
 * hooks run before it.
 */
package com.milador.lib.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class MiladorDaulFragmentActivity extends FragmentActivity
        implements ActivityHelper.ApplicationDisplayListener, AppCompatCallback {
    private static final String TAG = "MiladorDaulFragmentActivity";

    /**
     * Shared by every override below, so one helper instance sees the whole lifecycle of this
     * activity.
     */
    protected final ActivityHelper activityHelper = new ActivityHelper();
    /**
     * The fragment placed in android.R.id.content, read by getCurrentFragmentId to decide whether
     * a switch is needed; null before onCreate and after onDestroy.
     */
    private Fragment currentFragment;


    /**
     * Passes this activity in both leading arguments, so the helper gets it both as the activity
     * and as the AppCompatCallback it implements.
     */
    protected Toolbar bindToolbarContentView(Bundle savedInstanceState, int contentViewLayoutRes, int toolbarViewId) {
        return activityHelper.bindViewWithCustomActionBar(this, this, savedInstanceState, contentViewLayoutRes, toolbarViewId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper's onCreate runs after the platform's, so the window and saved state already
        // exist when it runs.
        activityHelper.onCreate(this, savedInstanceState);
        //set initial fragment
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            currentFragment = DaulFragment.newFragment(0, null);
            transaction.add(android.R.id.content, currentFragment);
            // commitAllowingStateLoss does not throw if state has already been saved, at the cost
            // that this add may not be kept in the saved state.
            transaction.commitAllowingStateLoss();
        } else {
            // Re-binds the field to the restored fragment so getCurrentFragmentId keeps reporting
            // the index that was showing before.
            currentFragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityHelper.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityHelper.onPause(this);
    }

    @Override
    protected void onDestroy() {
        if (currentFragment != null) {
            currentFragment = null;
        }
        // Teardown goes helper first, then platform; onStop below uses the same order, the reverse
        // of the start-side callbacks.
        activityHelper.onDestory(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityHelper.onStart(this);
    }

    @Override
    protected void onStop() {
        activityHelper.onStop(this);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        activityHelper.onRestart(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Window attach and detach are forwarded so the helper can track them; isAttached asks the
        // helper for that state.
        activityHelper.onAttach();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        activityHelper.onDetach();
    }

    /**
     * Application foreground and background notifications from
     * ActivityHelper.ApplicationDisplayListener; they do nothing here, and subclasses may override
     * them.
     */
    @Override
    public void onForeground(Context context) {

    }

    @Override
    public void onBackground(Context context) {

    }

    /**
     * Both overloads hand the dialog, and optionally the task it tracks, to the helper;
     * closeProgress asks the same helper to dismiss it.
     */
    public void handleProgress(ProgressDialog progress) {
        activityHelper.handleProgress(progress);
    }

    public void handleProgress(MusicPlayAlongTask task, ProgressDialog progress) {
        activityHelper.handleProgress(task, progress);
    }

    public void closeProgress() {
        activityHelper.closeProgress();
    }

    /**
     * Each launch method tells the helper about the intent or intents before the platform starts
     * the activity, so the helper sees every launch routed through this class.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        activityHelper.onStartActivity(this, intent);
        super.startActivityForResult(intent, requestCode);
    }

    public void startActivity(Intent intent) {
        activityHelper.onStartActivity(this, intent);
        super.startActivity(intent);
    }

    public void startActivities(Intent[] intents) {
        activityHelper.onStartActivity(this, intents);
        super.startActivities(intents);
    }

    public boolean startActivityIfNeeded(Intent intent, int requestCode) {
        activityHelper.onStartActivity(this, intent);
        return super.startActivityIfNeeded(intent, requestCode);
    }



    /**
     * Hooks from here to onFragmentViewCreate are no-op defaults called by DaulFragment with the
     * fragment itself as the last argument; a subclass overrides only the ones it needs.
     */
    protected void onCurrentFragmentCreate(Bundle savedInstanceState, Fragment fragment) {

    }

    protected void onActivityCreatedInFragment(Bundle savedInstanceState, Fragment fragment) {

    }

    protected void onActivityResultInFragment(int requestCode, int resultCode, Intent data, Fragment fragment) {

    }

    protected void onConfigurationChangedInFragment(Configuration newConfig, Fragment fragment) {

    }

    /**
     * When the host is this class, DaulFragment returns this value directly and does not consult
     * its own super, so the false here means not handled.
     */
    protected boolean onContextItemSelectedInFragment(MenuItem item, Fragment fragment) {
        return false;
    }

    protected void onCreateContextMenuInFragment(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, Fragment fragment) {

    }

    protected void onCreateOptionsMenuInFragment(Menu menu, MenuInflater menuInflater, Fragment fragment) {

    }

    protected void onDestroyFragmentView(Fragment fragment) {

    }

    protected void onFragmentDestroy(Fragment fragment) {

    }

    protected void onDestroyFragmentOptionsMenu(Fragment fragment) {

    }

    protected void onFragmentDetach(Fragment fragment) {

    }

    /**
     * Like the context-item hook, the value returned here becomes the fragment's
     * onOptionsItemSelected result.
     */
    protected boolean onFragmentOptionsItemSelected(MenuItem item, Fragment fragment) {
        return false;
    }


    protected void onFragmentOptionsMenuClosed(Menu menu, Fragment fragment) {

    }

    protected void onFragmentPause(Fragment fragment) {

    }

    protected void onPrepareFragmentOptionsMenu(Menu menu, Fragment fragment) {

    }

    protected void onFragmentResume(Fragment fragment) {

    }

    protected void onFragmentSaveInstanceState(Bundle outState, Fragment fragment) {

    }

    protected void onFragmentStart(Fragment fragment) {

    }

    protected void onFragmentStop(Fragment fragment) {

    }

    protected void onFragmentViewCreated(Bundle savedInstanceState, Fragment fragment) {

    }

    protected void onFragmentViewStateRestored(Bundle savedInstanceState, Fragment fragment) {

    }

    protected void onFragmentAttach(Fragment fragment) {

    }

    /**
     * Called from DaulFragment.onCreateView with a helper whose pager view is already built; the
     * returned view decides what fills the fragment, and the default null leaves an empty
     * FrameLayout.
     */
    protected View onFragmentViewCreate(LayoutInflater inflater, Bundle savedInstanceState, ActivityViewPagerHelper viewPagerHelper, Fragment fragment) {
        return null;
    }

    protected Fragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Does nothing when the requested index already shows. For example, with index 0 current,
     * switchToFrame(0) returns at once, while switchToFrame(2) replaces it with a new DaulFragment
     * built with argument 2.
     */
    protected void switchToFrame(int index) {
        if (getCurrentFragmentId() != index) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            currentFragment = DaulFragment.newFragment(index, null);
            transaction.replace(android.R.id.content, currentFragment);
            transaction.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commitAllowingStateLoss();
            // Runs the replace synchronously, so the new fragment is attached, and its hooks have
            // run, before this method returns.
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Returns -1 when no fragment is held, -2 when the fragment has no arguments or no stored
     * index, and otherwise the index. The -2 default is used as a sentinel, so a stored index of
     * -2 also comes back as -2.
     */
    protected int getCurrentFragmentId() {
        if (currentFragment == null) return -1;
        else {
            if (currentFragment.getArguments() != null && currentFragment.getArguments().getInt(DaulFragment.ID, -2) != -2) {
                return currentFragment.getArguments().getInt(DaulFragment.ID);
            } else {
                return -2;
            }
        }
    }

    /**
     * Forwards each fragment callback to the host when the host is a MiladorDaulFragmentActivity.
     * With any other host it acts as a plain MiladorBaseFragment.
     */
    public static final class DaulFragment extends MiladorBaseFragment {
        /**
         * Bundle key for the frame index that getCurrentFragmentId reads back.
         */
        static final String ID = "my_index";
        /**
         * Bundle key for an optional name; both callers in this file pass null.
         */
        static final String NAME = "my_name";
        /**
         * Set in onAttach only when the host is a MiladorDaulFragmentActivity and cleared in
         * onDetach; every hook call is guarded by a null check on it.
         */
        private MiladorDaulFragmentActivity dualActivity;
        /**
         * Made in the constructor, then replaced in onCreateView by the helper that built the
         * pager when the host is this class; destroyed and cleared in onDestroyView.
         */
        protected ActivityViewPagerHelper viewPagerHelper;

        public DaulFragment() {
            super();
            viewPagerHelper = new ActivityViewPagerHelper();
        }

        /**
         * Builds a fragment whose index and name travel in its arguments, so they survive being
         * recreated by the FragmentManager.
         */
        static DaulFragment newFragment(int index, String name) {
            DaulFragment f = new DaulFragment();
            // Supply index input as an argument.
            Bundle args = new Bundle();
            args.putInt(ID, index);
            args.putString(NAME, name);
            f.setArguments(args);

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (dualActivity != null) {
                dualActivity.onCurrentFragmentCreate(savedInstanceState, this);
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            if (dualActivity != null) {
                dualActivity.onActivityCreatedInFragment(savedInstanceState, this);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Here the host sees the event before the base fragment does.
            if (dualActivity != null) {
                dualActivity.onActivityResultInFragment(requestCode, resultCode, data, this);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            if (dualActivity != null) {
                dualActivity.onConfigurationChangedInFragment(newConfig, this);
            }
            super.onConfigurationChanged(newConfig);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            if (dualActivity != null) {
                // The host's answer is final; the base implementation is only used when no host of
                // this class is attached.
                return dualActivity.onContextItemSelectedInFragment(item, this);
            } else {
                return super.onContextItemSelected(item);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (dualActivity != null) {
                dualActivity.onCreateContextMenuInFragment(menu, v, menuInfo, this);
            }
            super.onCreateContextMenu(menu, v, menuInfo);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
            if (dualActivity != null) {
                dualActivity.onCreateOptionsMenuInFragment(menu, menuInflater, this);
            }
            super.onCreateOptionsMenu(menu, menuInflater);
        }

        @Override
        public void onDestroy() {
            if (dualActivity != null) {
                dualActivity.onFragmentDestroy(this);
            }
            super.onDestroy();
        }

        @Override
        public void onDestroyOptionsMenu() {
            if (dualActivity != null) {
                dualActivity.onDestroyFragmentOptionsMenu(this);
            }
            super.onDestroyOptionsMenu();
        }

        @Override
        public void onDestroyView() {
            if (dualActivity != null) {
                dualActivity.onDestroyFragmentView(this);
            }
            if (viewPagerHelper != null) {
                // The helper is torn down with the view and set to null so it is not destroyed
                // twice.
                viewPagerHelper.destory();
                viewPagerHelper = null;
            }
            super.onDestroyView();
        }

        @Override
        public void onDetach() {
            if (dualActivity != null) {
                dualActivity.onFragmentDetach(this);
                // Dropping the reference here keeps the fragment from holding the activity after
                // it is detached.
                dualActivity = null;
            }
            super.onDetach();
        }

        @Override
        @Instrumented
        public boolean onOptionsItemSelected(MenuItem item) {
            // The VdsAgent calls report the selected item and then the boolean result, on both
            // branches, before the result is returned.
            VdsAgent.onOptionsItemSelected(this, item);
            if (dualActivity != null) {
                boolean result = dualActivity.onFragmentOptionsItemSelected(item, this);
                // The host decides the result, as with the context menu hook.
                VdsAgent.handleClickResult(new Boolean(result));
                return result;
            } else {
                boolean result = super.onOptionsItemSelected(item);
                VdsAgent.handleClickResult(new Boolean(result));
                return result;
            }
        }


        @Override
        public void onOptionsMenuClosed(Menu menu) {
            if (dualActivity != null) {
                dualActivity.onFragmentOptionsMenuClosed(menu, this);
            }
            super.onOptionsMenuClosed(menu);
        }

        @Override
        public void onPause() {
            if (dualActivity != null) {
                dualActivity.onFragmentPause(this);
            }
            super.onPause();
        }

        @Override
        public void onPrepareOptionsMenu(Menu menu) {
            if (dualActivity != null) {
                dualActivity.onPrepareFragmentOptionsMenu(menu, this);
            }
            super.onPrepareOptionsMenu(menu);
        }

        @Override
        public void onResume() {
            if (dualActivity != null) {
                dualActivity.onFragmentResume(this);
            }
            super.onResume();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Super runs first, so the hook can add its own entries to a bundle the base class has
            // already filled.
            super.onSaveInstanceState(outState);
            if (dualActivity != null) {
                dualActivity.onFragmentSaveInstanceState(outState, this);
            }
        }

        @Override
        public void onStart() {
            if (dualActivity != null) {
                dualActivity.onFragmentStart(this);
            }
            super.onStart();
        }

        @Override
        public void onStop() {
            if (dualActivity != null) {
                dualActivity.onFragmentStop(this);
            }
            super.onStop();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            if (dualActivity != null) {
                dualActivity.onFragmentViewCreated(savedInstanceState, this);
            }
            //let viewpager initialize.
            viewPagerHelper.onFragmentViewCreated();
        }

        @Override
        public void onViewStateRestored(Bundle savedInstanceState) {
            super.onViewStateRestored(savedInstanceState);
            if (dualActivity != null) {
                dualActivity.onFragmentViewStateRestored(savedInstanceState, this);
            }
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The reference is only kept when the host is a MiladorDaulFragmentActivity; otherwise
            // every hook call is skipped.
            if (getActivity() instanceof MiladorDaulFragmentActivity) {
                dualActivity = (MiladorDaulFragmentActivity) getActivity();
            }
            // Reached even for other hosts, but then dualActivity is still null and no hook is
            // called.
            if (dualActivity != null) {
                dualActivity.onFragmentAttach(this);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A full-size FrameLayout is always returned, so the fragment has a view even when the
            // host supplies nothing.
            FrameLayout layout = new FrameLayout(container.getContext());
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (dualActivity != null) {
                ActivityViewPagerHelper helper = new ActivityViewPagerHelper();
                // The dual-fragment sliding-tab feature is requested before initViewPager, which
                // is given the feature read back from this helper.
                helper.requestViewPagerFeature(ActivityViewPagerHelper.SLIDING_TAB_DUAL_FRAGMENT);
                View pagerView = helper.initViewPager(getActivity(), helper.getViewPagerFeature());
                View pageView = dualActivity.onFragmentViewCreate(inflater, savedInstanceState, helper, this);
                viewPagerHelper = helper;
                if (pageView instanceof ViewPager) {
                    // When the host returns a ViewPager, the built pager view is added only if it
                    // is that pager's root view; otherwise nothing is added.
                    if (pagerView == pageView.getRootView()) {
                        layout.addView(pagerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    }
                } else if (pageView == pagerView) {
                    layout.addView(pagerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                } else if (pageView != null) {
                    layout.addView(pageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                }
            }
            return layout;
        }
    }

    /**
     * The ModelApi methods and isAttached only delegate to the helper, which holds that state.
     */
    public ModelApi.ModelApiBuilder modelApiBuilder() {
        return activityHelper.modelApiBuilder();
    }

    public void setModelApiCreateFactory(ModelApiCreateFactory factory) {
        activityHelper.setModelApiCreateFactory(factory);
    }

    public void manageModelApi(ModelApi modelApi) {
        activityHelper.manageModelApi(modelApi);
    }

    public boolean isAttached() {
        return activityHelper.isAttached();
    }

    /**
     * No-op defaults that subclasses may override; nothing in this class calls them.
     */
    protected void onOptionsMenuCreated(Menu menu) {

    }

    protected void onBadgeButton1Click(MenuItem item) {

    }

    protected void onBadgeButton2Click(MenuItem item) {

    }

    /**
     * AppCompatCallback methods: action mode start and finish are ignored.
     */
    @Override
    public void onSupportActionModeFinished(ActionMode mode) {

    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {

    }

    @Override
    @Nullable
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        // Returning null tells AppCompat that this activity does not start the action mode itself.
        return null;
    }
}
