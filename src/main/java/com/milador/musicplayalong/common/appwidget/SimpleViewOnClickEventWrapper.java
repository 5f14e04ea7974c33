/*
 * Click listener that wraps another listener between two hooks. A true result from beforeClick
 * consumes the click and skips the wrapped listener. afterClicked runs in every case, whether or
 * not the wrapped listener ran or exists.
 */
package com.milador.musicplayalong.common.appwidget;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public abstract class SimpleViewOnClickEventWrapper implements View.OnClickListener {

    private View.OnClickListener clickListener;
	
	protected SimpleViewOnClickEventWrapper() {
		
	}
	
	protected SimpleViewOnClickEventWrapper(View.OnClickListener clickListener) {
		this.clickListener =  clickListener;
	}
	
	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener =  clickListener;
	}
	
	protected abstract boolean beforeClick(View v);
	protected abstract void afterClicked(View v);
	
	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		// Skips the wrapped listener when beforeClick returns true.
		if (!beforeClick(v)) {
			if (clickListener != null) {
				clickListener.onClick(v);
			}
		}
		
		afterClicked(v);
	}

}
