/*
 * Records whether the local INTERESTS_SELECTED broadcast has arrived while registered. registerTo
 * subscribes through the base class's local registration with a filter for that single action.
 * onReceive sets a flag that hasReceivedEvent reports, and unregisterFrom clears the flag before
 * unregistering.
 */
package com.milador.musicplayalong.common.appwidget;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milador.lib.receiver.MiladorBaseReceiver;

public class SelectInterestsEventReceiver extends MiladorBaseReceiver {
    /**
     * Once set, stays true until unregisterFrom; repeated broadcasts keep it true.
     */
    private boolean receivedEvent = false;

    @Override
    public boolean registerTo(Context context) {
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction("com.milador.musicplayalong.action.INTERESTS_SELECTED");

        return localRegisterTo(context, ifilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.milador.musicplayalong.action.INTERESTS_SELECTED".equals(action)) {
            receivedEvent = true;
        }
    }

    @Override
    public boolean unregisterFrom() {
        // Reset first, so a later registration does not report an event received during an earlier
        // one.
        receivedEvent = false;

        return super.unregisterFrom();
    }

    public boolean hasReceivedEvent() {
        return receivedEvent;
    }
}
