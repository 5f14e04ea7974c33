/*
 * Maps the sync-finished broadcast's result_id to one of three overridable hooks. Result 0 gives
 * the system data set, and result 13 gives the country by IP. Any other result, including a
 * missing id, counts as a failure. It registers through registerTo rather than localRegisterTo.
 */
package com.milador.musicplayalong.common.appwidget;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.milador.lib.receiver.MiladorBaseReceiver;
import com.milador.musicplayalong.SharedPrefManager;

public class StartupDataReceiver extends MiladorBaseReceiver {

    @Override
    public boolean registerTo(Context context) {
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("com.milador.lib.app.datasync.SYNCHRONIZER_DONE");
    	
    	return registerTo(context, filter);
    }
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		if ("com.milador.lib.app.datasync.SYNCHRONIZER_DONE".equals(intent.getAction())) {
			// A missing extra reads as -1 and goes to the default failure branch.
			int resultId = intent.getIntExtra("result_id", -1);
			SharedPrefManager spManager = SharedPrefManager.shared();
			
			switch(resultId) {
				case 0:
					onGetSystemDataSet(context);
					
					break;
				// Result 13 succeeds only when a non-empty position name is already stored;
				// otherwise it is reported as a failure.
				case 13:
					if (!TextUtils.isEmpty(spManager.getPositionName())) {
						onGetCountryNameByIp(context);
					} else {
						onDataLoadFailure(context, null);
					}
					
					break;
				default:
					// The failure hook always receives null as its error object here.
					onDataLoadFailure(context, null);
					
					break;
			}
		}
	}
	
	/**
	 * 获取了系统的数据列表集合
	 * @param context
	 */
	protected void onGetSystemDataSet(Context context) {
		
	}
	
    protected void onGetCountryNameByIp(Context context) {
	
    }
	
	/**
	 * 同步数据列表失败
	 */
	protected void onDataLoadFailure(Context context, Object eObj) {
		
	}

}
