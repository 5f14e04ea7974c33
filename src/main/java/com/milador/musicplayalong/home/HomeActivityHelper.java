/*
 * Extends ActivityHelper and overrides every lifecycle and start-activity hook only to forward it
 * to the base class, so behavior stays exactly the base helper's. Each override calls super first,
 * so any step added after that call runs after the base work for that event.
 */
package com.milador.musicplayalong.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.milador.lib.ui.ActivityHelper;

public class HomeActivityHelper extends ActivityHelper {

    /**
     * The constructor is package-private, so only code in this package can create the helper.
     */
    HomeActivityHelper() {

    }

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
}
