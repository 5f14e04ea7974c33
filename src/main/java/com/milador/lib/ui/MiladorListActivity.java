/*
 * A ListActivity base that forwards each lifecycle callback to one ActivityHelper, which also
 * handles progress dialogs, activity launch notices and ModelApi building. Start-side callbacks
 * call the platform first and the helper second; stop and destroy call the helper first.
 */
package com.milador.lib.ui;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.milador.lib.model.manager.task.MusicPlayAlongTask;

public class MiladorListActivity extends ListActivity implements ActivityHelper.ApplicationDisplayListener {
    /**
     * One helper per activity, shared by every override below.
     */
    protected final ActivityHelper activityHelper = new ActivityHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityHelper.onCreate(this, savedInstanceState);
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
        // The helper stops before the platform, mirroring onStart, where the platform goes first.
        activityHelper.onStop(this);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        activityHelper.onRestart(this);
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


    /**
     * No-op defaults that subclasses may override; nothing in this class calls them.
     */
    protected void onOptionsMenuCreated(Menu menu) {

    }

    protected void onBadgeButton1Click(MenuItem item) {

    }

    protected void onBadgeButton2Click(MenuItem item) {

    }
}
