/*
 * Base activity that hosts a stack of fragments in a single frame given the id
 * android.R.id.content, built in code rather than from a layout. Each lifecycle, window
 * attach/detach and activity-launch callback is forwarded to one shared ActivityHelper. Progress
 * dialogs and ModelApi creation and management are also delegated to that helper. The first
 * fragment put on the stack is added without a back-stack entry, and every later one replaces the
 * current fragment and is pushed onto the back stack.
 */
package com.milador.lib.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.FrameLayout;

import com.milador.lib.model.manager.task.MusicPlayAlongTask;

public abstract class MiladorStackFragmentActivity extends FragmentActivity
        implements ActivityHelper.ApplicationDisplayListener,AppCompatCallback {

    private static final String TAG = "MiladorStackFragmentActivity";

    /**
     * True only for a fresh start; after recreation the new instance keeps the default false, so
     * the next fragment replaces whatever the FragmentManager restored instead of being added on
     * top of it.
     */
    private boolean isEmptyStack;

    /**
     * Single helper instance that every forwarded callback and delegated call in this class goes
     * through.
     */
    protected final ActivityHelper activityHelper = new ActivityHelper();

    protected Toolbar bindToolbarContentView(Bundle savedInstanceState, @LayoutRes int layout, @IdRes int toolbar) {
        return activityHelper.bindViewWithCustomActionBar(this, this, savedInstanceState, layout, toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityHelper.onCreate(this,savedInstanceState);
        // With saved state the FragmentManager restores the previous fragments into the content
        // frame, so the stack is not treated as empty.
        if(savedInstanceState==null)
            isEmptyStack = true;

        // The frame takes android.R.id.content so putFragment2Stack can target it by that id.
        FrameLayout contentFrame = new FrameLayout(this);
        contentFrame.setId(android.R.id.content);
        setContentView(contentFrame);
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
        // Teardown callbacks notify the helper before calling super, while the setup callbacks
        // notify it after super, so the helper sees the activity before the framework tears it
        // down.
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
    public void onAttachedToWindow(){
        super.onAttachedToWindow();

        activityHelper.onAttach();
    }

    @Override
    public void onDetachedFromWindow(){
        super.onDetachedFromWindow();

        activityHelper.onDetach();
    }


    @Override
    public void onForeground(Context context) {

    }

    @Override
    public void onBackground(Context context) {

    }

    public void handleProgress(ProgressDialog progressDialog){
        activityHelper.handleProgress(progressDialog);
    }

    public void handleProgress(MusicPlayAlongTask task,ProgressDialog progressDialog){
        activityHelper.handleProgress(task, progressDialog);
    }

    public void closeProgress(){
        activityHelper.closeProgress();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Each launch path tells the helper about the intent before the framework starts the
        // activity; startActivities passes the whole array.
        activityHelper.onStartActivity(this,intent);

        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivity(Intent intent) {
        activityHelper.onStartActivity(this,intent);

        super.startActivity(intent);
    }

    @Override
    public void startActivities(Intent[] intents) {
        activityHelper.onStartActivity(this,intents);

        super.startActivities(intents);
    }

    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode) {
        activityHelper.onStartActivity(this,intent);

        return super.startActivityIfNeeded(intent, requestCode);
    }

    /**
     * popBackStack is asynchronous; because the root fragment was never added to the back stack,
     * popping while only the root is shown changes nothing.
     */
    protected void removeFragmentFromStack(){
        getSupportFragmentManager().popBackStack();
    }

    /**
     * A null fragment is ignored. Extra arguments are merged into the fragment's existing ones,
     * and putAll overwrites keys that are already there. For example, a first call adds A with no
     * back-stack entry; a second call replaces it with B and pushes an entry. Back then pops to A,
     * and back again leaves the activity.
     */
    protected void putFragment2Stack(Fragment fragment, Bundle bundle){
            if(fragment!=null){
            Bundle args = fragment.getArguments();
            if(args==null){
                args = new Bundle();
                fragment.setArguments(args);
            }

            if(bundle!=null)
                args.putAll(bundle);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if(isEmptyStack){
                ft.add(android.R.id.content,fragment);
                // Allowing state loss lets the commit go through after onSaveInstanceState without
                // throwing, but this transaction may be missing if the state is later restored.
                ft.commitAllowingStateLoss();

                isEmptyStack = false;

            }else {
                ft.replace(android.R.id.content, fragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
            }
        }
    }

    protected void putFragment2Stack(Fragment fragment){
        putFragment2Stack(fragment, null);
    }

    public GartetorActionBar getGartetorActionBar() {
        return null;
    }


    public ModelApi.ModelApiBuilder modelApiBuilder(){
        return activityHelper.modelApiBuilder();
    }

    public void setModelApiCreateFactory(ModelApiCreateFactory factory){
        activityHelper.setModelApiCreateFactory(factory);
    }

    public void manageModelApi(ModelApi modelApi){
        activityHelper.manageModelApi(modelApi);
    }

    public boolean isAttached(){
        return activityHelper.isAttached();
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {

    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {

    }

    @Nullable
    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        return null;
    }

    protected void onOptionsMenuCreated(Menu menu){

    }

}
