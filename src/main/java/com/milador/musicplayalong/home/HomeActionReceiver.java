/*
 * Listens for the go-to-home-page action and hands matching intents to onAction(). onAction() is
 * empty here, so a subclass supplies the behavior and can use the stored activity.
 */
package com.milador.musicplayalong.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milador.lib.receiver.MiladorBaseReceiver;

public class HomeActionReceiver extends MiladorBaseReceiver {

    protected Activity activity = null;

    public HomeActionReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean registerTo(final Context context) {

        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.milador.musicplayalong.action.GOTO_HOME_PAGE");

        // The filter holds only this one action, and the boolean from the base class's
        // localRegisterTo is returned unchanged.
        return localRegisterTo(context, filter);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();

        // With the constant on the left, an intent with a null action simply fails the test.
        if ("com.milador.musicplayalong.action.GOTO_HOME_PAGE".equals(action)) {
            onAction(context, intent);
        }

    }

    protected void onAction(final Context context, final Intent intent) {

    }
}
