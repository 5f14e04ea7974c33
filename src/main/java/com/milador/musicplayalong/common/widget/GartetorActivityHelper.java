/*
 * Extends ActivityHelper for this widget package: every lifecycle and activity-start hook passes
 * straight to the base class, and only the action bar custom view path behaves differently. For an
 * AppCompatActivity, the support action bar shows the given view in place of its home icon, title
 * and logo. Any other activity is left to the base implementation.
 */
package com.milador.musicplayalong.common.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.milador.lib.ui.ActivityHelper;

class GartetorActivityHelper extends ActivityHelper {
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
    }

    @Override
    public void onDestory(Activity activity) {
        super.onDestory(activity);
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
    }

    @Override
    public void onRestart(Activity activity) {
        super.onRestart(activity);
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
    }

    @Override
    public void onStart(Activity activity) {
        super.onStart(activity);
    }

    @Override
    public void onStartActivity(Activity activity, Intent intent) {
        super.onStartActivity(activity, intent);
    }

    @Override
    public void onStartActivity(Activity activity, Intent[] intents) {
        super.onStartActivity(activity, intents);
    }

    @Override
    public void onStop(Activity activity) {
        super.onStop(activity);
    }

    @Override
    public void finish(Activity activity) {
        super.finish(activity);
    }

    @Override
    public void setActionBarCustomView(Activity activity, View view) {
        // Passes null params, which fails the ActionBar.LayoutParams test below, so the view is
        // set without explicit layout params.
        setActionBarCustomView(activity, view, null);
    }

    @Override
    public void setActionBarCustomView(Activity activity, View view, ViewGroup.LayoutParams params) {
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity compatActivity = (AppCompatActivity) activity;

            // Without a support action bar, nothing is set and the base class is not called
            // either.
            if (compatActivity.getSupportActionBar() != null) {
                compatActivity.getSupportActionBar().setDisplayShowCustomEnabled(true);
                // Custom display is switched on and home, title and logo are switched off, so the
                // custom view takes their place in the action bar.
                compatActivity.getSupportActionBar().setDisplayShowHomeEnabled(false);
                compatActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
                compatActivity.getSupportActionBar().setDisplayUseLogoEnabled(false);

                // Params of any other LayoutParams type are dropped rather than converted, and the
                // view is set as if none were given.
                if (params instanceof ActionBar.LayoutParams) {
                    compatActivity.getSupportActionBar().setCustomView(view, (ActionBar.LayoutParams) params);
                } else {
                    compatActivity.getSupportActionBar().setCustomView(view);
                }
            }
        } else {
            // Non-AppCompat activities fall back to the base class with the view and params
            // unchanged.
            super.setActionBarCustomView(activity, view, params);
        }
    }
}
