/*
 * Times code between start and stop using System.currentTimeMillis and logs the duration in
 * seconds at info level. Because start resets all fields, one instance can time several runs in
 * turn.
 */
package com.milador.lib.utility;

import android.util.Log;

public class RunTimeTester {
	private static final String TAG = "RunTimeTester";
	private String label;
	private long beginTime;
	private long endTime;
	
	private RunTimeTester() {
	}

	public static final RunTimeTester tester(){
		return new RunTimeTester();
	}
	
	public void start(String textlable){
		reset();
		label = textlable;
		beginTime = System.currentTimeMillis();
	}
	
	public void stop(){
		this.endTime = System.currentTimeMillis();
		long durationMillis = this.endTime - this.beginTime;
		// For example, 1500 ms is logged as "label takes 1.5 sec.".
		Log.i(TAG, (label==null ? "" : label) + " takes "+((double)durationMillis/(double)1000)+" sec.");
	}
	
	private void reset(){
		beginTime = 0;
		endTime = 0;
		label = null;
	}
}
