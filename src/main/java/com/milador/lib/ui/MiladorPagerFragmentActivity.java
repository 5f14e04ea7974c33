/*
 * An activity base that pairs an ActivityHelper with an ActivityViewPagerHelper, which builds the
 * activity's view pager. onCreate binds the pager helper into the activity helper before the
 * platform's onCreate, runs the helper's own onCreate, and then builds the pager from the feature
 * set on the pager helper. The other lifecycle callbacks, window attach and detach, and every
 * activity launch are forwarded to the activity helper, which also handles progress dialogs and
 * ModelApi wiring. The AppCompatCallback methods are left empty so subclasses can add a toolbar
 * through bindToolbarContentView.
 */
package com.milador.lib.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.milador.lib.model.manager.task.MusicPlayAlongTask;

public abstract class MiladorPagerFragmentActivity extends FragmentActivity
        implements ActivityHelper.ApplicationDisplayListener, AppCompatCallback {
    private static final String TAG = "MiladorPagerFragmentActivity";

    protected final ActivityHelper activityHelper = new ActivityHelper();
    /**
     * Created with the instance, so a subclass can request a pager feature on it before onCreate
     * reads that feature.
     */
    protected final ActivityViewPagerHelper viewPagerHelper = new ActivityViewPagerHelper();

    /**
     * Passes this activity in both leading arguments, as the activity and as the AppCompatCallback
     * it implements.
     */
    protected Toolbar bindToolbarContentView(Bundle savedInstanceState, int contentViewLayoutRes, int toolbarViewId) {
        return activityHelper.bindViewWithCustomActionBar(this, this, savedInstanceState, contentViewLayoutRes, toolbarViewId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binding happens before super.onCreate, so the pager helper is already known to the
        // activity helper during the rest of creation.
        activityHelper.bindViewPagerHelper(viewPagerHelper);
        super.onCreate(savedInstanceState);
        activityHelper.onCreate(this, savedInstanceState);
        // Runs last, after the helper's onCreate; the feature used is whatever was requested on
        // viewPagerHelper before this line.
        viewPagerHelper.initViewPager(this, viewPagerHelper.getViewPagerFeature());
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
        // Teardown goes helper first, then platform; onStop below uses the same order.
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
     * Application foreground and background notifications; they do nothing unless a subclass
     * overrides them.
     */
    @Override
    public void onForeground(Context context) {

    }

    @Override
    public void onBackground(Context context) {

    }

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
     * the activity.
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
