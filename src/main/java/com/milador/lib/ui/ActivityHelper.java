/*
 * Holds per-activity UI state for an activity that forwards its lifecycle calls here. onCreate
 * applies the window feature and translucent-status choice stored by requestWindowFeature and
 * enableTranslucentStatus, so both must be set before it runs. onCreate also registers with
 * ApplicationLifeController, so app foreground and background events reach an optional
 * ApplicationDisplayListener until onDestory unregisters. One ProgressDialogHandler at a time
 * follows resume and pause, and tracked ModelApi tasks are cancelled on destroy. A bound
 * ActivityViewPagerHelper that has an adapter gets its prepared view installed as content at
 * onStart.
 */
package com.milador.lib.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.milador.lib.app.ApplicationLifeController;
import com.milador.lib.app.MiladorApplicationLifecycleCallback;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;

import java.util.ArrayList;

public class ActivityHelper implements MiladorApplicationLifecycleCallback {

    /**
     * Defaults to the action bar feature; onCreate requests whatever value requestWindowFeature
     * last stored.
     */
    private int activityFeature = Window.FEATURE_ACTION_BAR;
    private boolean enabledTranslucentStatus;
    private ProgressDialogHandler progressDialogHandler;
    private ViewGroup rootView;
    /**
     * manageModelApi always uses the current size as the key, so keys stay 0..n-1 in insertion
     * order, and get(idx) by key also walks by position.
     */
    private SparseArray<ModelApi> workingAPIs = new SparseArray<>();
    private ModelApiCreateFactory modelApiCreateFactory;
    private ActivityViewPagerHelper viewPagerHelper;
    /**
     * isActivityRunning is set true in onResume and false as soon as another activity is started;
     * isActivityFinishing is captured in onStop.
     */
    private boolean isActivityRunning, isActivityInBackground, isActivityFinishing;

    private ApplicationDisplayListener appDisplaiedListener;

    private AppCompatDelegate appCompatDelegate;
    private boolean attached;

    protected ActivityHelper() {
    }

    @Override
    public void onApplicationCreate(Context context) {

    }

    @Override
    public void onApplicationDestory(Context context) {

    }

    @Override
    public void onApplicationRunning(Context context) {
        // The listener is optional, and it always receives the application context rather than the
        // caller's context.
        if (appDisplaiedListener != null) {
            appDisplaiedListener.onForeground(context.getApplicationContext());
        }

    }

    @Override
    public void onApplicationPause(Context context) {
        if (appDisplaiedListener != null) {
            appDisplaiedListener.onBackground(context.getApplicationContext());
        }

    }

    protected void onCreate(Activity activity, Bundle savedInstanceState) {
        if (activity != null) {
            // Android accepts a window feature request only before content is added, which is why
            // this runs first in onCreate.
            activity.requestWindowFeature(activityFeature);

            // The flag is cleared explicitly when disabled, so a translucent status set earlier on
            // this window does not linger.
            if (enabledTranslucentStatus) {
                if (activity != null)
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                if (activity != null)
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            rootView = getRootView(activity);

            // Paired with unregisterAppLifecycleCallback in onDestory; without that pairing the
            // helper would keep receiving app callbacks after its activity is gone.
            ApplicationLifeController controller = ApplicationLifeController.getInstance();
            if (controller != null) {
                controller.registerAppLifecycleCallback(this);
            }
        }

    }

    void onAttach() {
        this.attached = true;
    }

    void onDetach() {
        this.attached = false;
    }

    public boolean isAttached() {
        return attached;
    }

    protected void onResume(Activity activity) {
        isActivityRunning = true;
        // The handler is told the activity is visible again, and it is the same handler that was
        // paused in onPause.
        if (progressDialogHandler != null) {
            progressDialogHandler.onResume();
        }
    }

    protected void onStartActivity(Activity activity, Intent intent) {
        // Starting another activity marks this one as not running before its onPause arrives;
        // onResume sets it back.
        isActivityRunning = false;
    }

    protected void onStartActivity(Activity activity, Intent[] intents) {
        isActivityRunning = false;
    }

    protected void onStart(Activity activity) {
        if (activity != null && viewPagerHelper != null && viewPagerHelper.getViewPagerAdapter() != null) {
            viewPagerHelper.setViewPagerToContentView(activity);
        }
    }

    protected void onPause(final Activity activity) {
        if (progressDialogHandler != null) {
            // The pause is posted to the UI thread, and it is skipped entirely when no activity is
            // given.
            if (activity != null)
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressDialogHandler.onPause();
                    }
                });
        }
    }

    protected void onStop(Activity activity) {
        if (activity != null) {
            // Captured at stop so that later code can tell a finishing activity from one that is
            // only going to the background.
            isActivityFinishing = activity.isFinishing();
        } else {
            isActivityFinishing = false;
        }
    }

    public void requestWindowFeature(int windowFeature) {
        activityFeature = windowFeature;
    }

    protected void onRestart(Activity activity) {

    }

    public void enableTranslucentStatus(boolean enabled) {
        enabledTranslucentStatus = enabled;
    }

    public void handleProgress(final ProgressDialog progressDialog) {
        // Each handleProgress overload first detaches the current handler, so only one dialog is
        // managed at a time.
        if (progressDialogHandler != null) {
            progressDialogHandler.onDetachOrDestory();
        }
        progressDialogHandler = new ProgressDialogHandler(progressDialog);
    }

    public void handleProgress(final AsyncTask<?, ?, ?> asyncTask, final ProgressDialog progressDialog) {
        if (progressDialogHandler != null) {
            progressDialogHandler.onDetachOrDestory();
        }
        progressDialogHandler = new ProgressDialogHandler(asyncTask, progressDialog);
    }

    public void handleProgress(MusicPlayAlongTask task, ProgressDialog progressDialog) {
        if (progressDialogHandler != null) {
            progressDialogHandler.onDetachOrDestory();
        }
        progressDialogHandler = new ProgressDialogHandler(task, progressDialog);
    }

    public void closeProgress() {
        if (progressDialogHandler != null) {
            // Nulled after closing so that later resume, pause or destroy calls do not reach a
            // closed handler.
            progressDialogHandler.close();
            progressDialogHandler = null;
        }
    }

    public void setApplicationDisplaiedListener(ApplicationDisplayListener appDisplaiedLis) {
        appDisplaiedListener = appDisplaiedLis;
    }

    Toolbar bindViewWithCustomActionBar(Activity activity,AppCompatCallback callback,Bundle savedInstanceState,int activityLayoutId,int toolBarId) {
                // The delegate is created once and reused, so the callback passed on later calls
                // is ignored.
                if(appCompatDelegate==null) {
                    appCompatDelegate = AppCompatDelegate.create(activity, callback);
                }
                 appCompatDelegate.onCreate(savedInstanceState);
                appCompatDelegate.setContentView(activityLayoutId);
                 // The toolbar is looked up only after setContentView has inflated the layout; if
                 // the id is absent, the delegate's existing action bar (possibly null) is
                 // configured instead.
                 Toolbar toolbar=(Toolbar)activity.findViewById(toolBarId);
                 if(toolbar!=null) {
                     appCompatDelegate.setSupportActionBar(toolbar);
                 }
                ActionBar actionBar=appCompatDelegate.getSupportActionBar();

        // Home, up and title are hidden and the custom display is enabled, so a custom view set
        // later fills the bar.
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        return toolbar;

    }

    public void setActionBarCustomView(Activity activity, View view) {
        setActionBarCustomView(activity, view, null);

    }

    public void setActionBarCustomView(Activity activity, View view, ViewGroup.LayoutParams layoutParams) {

        // This works on the framework action bar, not the AppCompat delegate's, so nothing happens
        // for an activity without one.
        if (activity != null && activity.getActionBar()!=null) {
            activity.getActionBar()
                    .setDisplayShowCustomEnabled(true);
            activity.getActionBar()
                    .setDisplayShowHomeEnabled(false);
            activity.getActionBar()
                    .setDisplayShowTitleEnabled(false);
            activity.getActionBar()
                    .setDisplayUseLogoEnabled(false);

            // Null or non-ActionBar layout params fall back to setCustomView(view) with default
            // params.
            if (layoutParams instanceof android.app.ActionBar.LayoutParams) {
                activity.getActionBar()
                        .setCustomView(view, (android.app.ActionBar.LayoutParams) layoutParams);
            } else {
                activity.getActionBar()
                        .setCustomView(view);
            }

            // From Lollipop the framework action bar is hosted in android.widget.Toolbar; zeroing
            // its content insets and padding lets the custom view span the whole bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (view.getParent() instanceof android.widget.Toolbar) {
                    android.widget.Toolbar parent = (android.widget.Toolbar) view.getParent();
                    parent.setContentInsetsAbsolute(0, 0);
                    parent.setPadding(0, 0, 0, 0);
                }
            }
        }
    }

    protected void finish(Activity activity) {
    }

    private ViewGroup getRootView(Activity activity) {
        if (activity != null) {
            return (ViewGroup) activity.getWindow()
                    .getDecorView()
                    .findViewById(android.R.id.content);
        }
        return null;
    }

    /**
     * bind a custom ViewPagerHelper
     */
    public void bindViewPagerHelper(ActivityViewPagerHelper viewPagerHelper) {
        this.viewPagerHelper = viewPagerHelper;
    }

    protected void onDestory(Activity activity) {

        // Running tasks are cancelled before the references are dropped.
        releaseWorkingAPIs();
        modelApiCreateFactory = null;
        rootView = null;
        ApplicationLifeController controller = ApplicationLifeController.getInstance();
        if (controller != null) {
            controller.unregisterAppLifecycleCallback(this);
        }
        // The handler is detached but the field keeps its reference.
        if (progressDialogHandler != null) {
            progressDialogHandler.onDetachOrDestory();
        }

    }

    void manageModelApi(ModelApi modelApi) {
        if (modelApi != null) {
            // Runs an identity scan, so passing the same instance twice is ignored. For example,
            // with APIs at keys 0 and 1, a new one is appended at key 2, while passing the first
            // again finds it at idx 0 and adds nothing.
            int size = workingAPIs.size();
            int idx = 0;
            boolean exist = false;
            for (; idx < size; idx++) {
                final ModelApi api = workingAPIs.get(idx);
                if (api == modelApi) {
                    exist = true;
                    break;
                }
            }

            if (!exist) {
                idx = workingAPIs.size();
                workingAPIs.append(idx, modelApi);
            }
        }

    }

    private void releaseWorkingAPIs() {
        int size = workingAPIs.size();
        for (int idx = 0; idx < size; idx++) {
            // Reads by key, which matches the position because of how manageModelApi assigns keys.
            final ModelApi api = workingAPIs.get(idx);
            if (api != null && api.isTaskRunning()) {
                api.cancelTask();
            }
        }
        workingAPIs.clear();
    }

    public ModelApi.ModelApiBuilder modelApiBuilder() {
        ModelApi.ModelApiBuilder builder = new ModelApi.ModelApiBuilder();
        // The factory is applied to the builder only when one has been set.
        if (modelApiCreateFactory != null) {
            builder.setCreateFactory(modelApiCreateFactory);
        }
        return builder;
    }

    public void setModelApiCreateFactory(ModelApiCreateFactory modelCreateFactory) {
        modelApiCreateFactory = modelCreateFactory;
    }

    /**
     * Recursively lists views. A non-group returns only itself. For a group, each child adds the
     * group itself followed by that child's subtree, so a group G with leaves A and B yields [G,
     * A, G, B], and an empty group yields an empty list.
     */
    public static ArrayList<View> getAllChildren(View rootView) {
        if (!(rootView instanceof ViewGroup)) {
            final ArrayList<View> result = new ArrayList<View>();
            result.add(rootView);
            return result;
        }

        final ArrayList<View> result = new ArrayList<View>();
        final ViewGroup parent = (ViewGroup) rootView;
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            final ArrayList<View> grandChildren = new ArrayList<View>();
            grandChildren.add(rootView);
            grandChildren.addAll(getAllChildren(child));
            result.addAll(grandChildren);
        }
        return result;
    }

    /**
     * Receives the app-level foreground and background events that arrive through
     * onApplicationRunning and onApplicationPause.
     */
    public interface ApplicationDisplayListener {
        public void onForeground(Context context);

        public void onBackground(Context context);
    }

}
