/*
 * Base AppCompat activity that forwards lifecycle callbacks, activity starts and progress-dialog
 * requests to a GartetorActivityHelper owned by each instance. Subclasses get empty hooks to
 * override for app background and foreground changes, two badge menu buttons and options-menu
 * creation.
 */
package com.milador.musicplayalong.common.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.ActivityHelper;

/**
 * Base activity that reports lifecycle steps and every activity start to GartetorActivityHelper.
 */
public class GartetorV7ActionBarActivity extends AppCompatActivity implements ActivityHelper.ApplicationDisplayListener {
    /**
     * Each activity owns its own helper, and every call below passes this activity as the
     * argument.
     */
    protected final GartetorActivityHelper activityHelper = new GartetorActivityHelper();

    public void handleProgress(ProgressDialog progressDialog) {
        activityHelper.handleProgress(progressDialog);
    }

    public void handleProgress(MusicPlayAlongTask task, ProgressDialog progressDialog) {
        activityHelper.handleProgress(task, progressDialog);
    }

    public void closeProgress() {
        activityHelper.closeProgress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The helper sees onCreate before super.onCreate, so it runs before the AppCompat setup
        // does.
        activityHelper.onCreate(this, savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Start, restart, resume and pause reach the helper after super. Create, stop and destroy
        // reach it before super.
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
        activityHelper.onStop(this);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        activityHelper.onRestart(this);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Each start variant notifies the helper before delegating, so the helper has seen the
        // intent even if the start then throws.
        activityHelper.onStartActivity(this, intent);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivity(Intent intent) {
        activityHelper.onStartActivity(this, intent);
        super.startActivity(intent);
    }

    @Override
    public void startActivities(Intent[] intents) {
        activityHelper.onStartActivity(this, intents);
        super.startActivities(intents);
    }

    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode) {
        activityHelper.onStartActivity(this, intent);
        // The helper is notified even when super finds no new activity is needed and returns
        // false.
        return super.startActivityIfNeeded(intent, requestCode);
    }

    /**
     * Empty ApplicationDisplayListener callbacks, which subclasses override to react when the app
     * goes to the background or comes to the foreground.
     */
    @Override
    public void onBackground(Context context) {
    }

    /**
     * Empty by default, so subclasses override only the menu hooks they need.
     */
    protected void onBadgeButton1Click(MenuItem menuItem) {
    }

    protected void onBadgeButton2Click(MenuItem menuItem) {
    }

    @Override
    public void onForeground(Context context) {
    }

    protected void onOptionsMenuCreated(Menu menu) {
    }
}
