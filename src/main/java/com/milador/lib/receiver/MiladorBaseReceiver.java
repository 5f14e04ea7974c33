/*
 * Base receiver that remembers where it was registered, meaning the Context and whether
 * registration went through the context or through LocalBroadcastManager, so that unregisterFrom
 * can undo it the same way. Both register methods return false and change nothing when the context
 * is null.
 */
package com.milador.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public abstract class MiladorBaseReceiver extends BroadcastReceiver {
	private boolean registered;
	private boolean registeredInLocal;
	private Context context;

	public final void setRegistered(boolean registered) {
		this.registered = registered;
	}

	public final boolean isRegistered() {
		return registered;
	}

	public final boolean isRegisteredInLocal() {
		return registeredInLocal;
	}

	protected final boolean registerTo(Context context, IntentFilter filter) {
		if (context != null) {
			context.registerReceiver(this, filter);
			setRegistered(true);
			this.context = context;

			return true;
		}

		return false;
	}

	/**
	 * If the receiver is not registered, this does nothing and returns false, so a second call is
	 * harmless. On success it releases the stored context and clears both flags.
	 */
	public boolean unregisterFrom() {
		if (context != null && isRegistered()) {
			if (!isRegisteredInLocal()) {
				context.unregisterReceiver(this);
			} else {
				LocalBroadcastManager.getInstance(context)
						.unregisterReceiver(this);
				// The local flag is reset here; the global path never set it.
				registeredInLocal = false;
			}

			context = null;
			setRegistered(false);
			return true;
		}

		return false;
	}

	public abstract boolean registerTo(Context context);

	protected final boolean localRegisterTo(Context context, IntentFilter filter) {
		if (context != null) {
			LocalBroadcastManager.getInstance(context).registerReceiver(this,
					filter);
			setRegistered(true);
			// registeredInLocal decides which unregister path unregisterFrom takes later.
			this.context = context;
			registeredInLocal = true;

			return true;
		}

		return false;
	}
}
