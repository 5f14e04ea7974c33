/*
 * Latches a flag when the user-signed-in broadcast arrives through a local registration. The flag
 * stays true until unregisterFrom clears it, so callers can poll hasReceivedSignInEvent after the
 * fact, for example on returning from a sign-in screen.
 */
package com.milador.musicplayalong.common.appwidget;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milador.lib.receiver.MiladorBaseReceiver;

public class SignInEventReceiver extends MiladorBaseReceiver {
    private boolean receivedSignInEvent;

    @Override
    public boolean registerTo(Context context) {
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("com.milador.musicplayalong.action.USER_SIGNED_IN");
    	
    	return localRegisterTo(context, filter);
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.milador.musicplayalong.action.USER_SIGNED_IN".equals(intent.getAction())) {
			receivedSignInEvent = true;
		}
	}
	
	@Override
    public boolean unregisterFrom() {
    	// The flag is reset before unregistering, so the next registration starts from false.
    	receivedSignInEvent = false;
    	
    	return super.unregisterFrom();
    }
	
	public boolean hasReceivedSignInEvent() {
		return receivedSignInEvent;
	}

}
