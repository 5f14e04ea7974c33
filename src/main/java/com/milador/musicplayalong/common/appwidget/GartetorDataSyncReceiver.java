/*
 * Listens for the data-sync completion broadcast and turns its result_id extra into a call to one
 * of the empty hooks, which subclasses override. registerTo builds the filter. onReceive is final,
 * so a subclass can change the hooks but not the dispatch.
 */
package com.milador.musicplayalong.common.appwidget;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milador.lib.receiver.MiladorBaseReceiver;

public abstract class GartetorDataSyncReceiver extends MiladorBaseReceiver {

    @Override
    public boolean registerTo(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.milador.lib.app.datasync.SYNCHRONIZER_DONE");
        // Priority 999 places this receiver near the front when the broadcast is sent ordered.
        intentFilter.setPriority(999);
        return registerTo(context, intentFilter);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if("com.milador.lib.app.datasync.SYNCHRONIZER_DONE".equals(intent.getAction())){
            // A missing extra gives -1, which falls to the default branch and calls
            // onDataSyncFailure with null additional data.
            int resultId = intent.getIntExtra("result_id", -1);
            switch(resultId){
                case 1:
                    onGetUserInformation(context);
                    break;

                case 14:
                    onLocationUpdated(context);
                    break;

                case 12:
                    onProductNeedUpdate(context);
                    break;

                case 13:
                    onNotificationCountUpdate(context);
                    break;

                case 11:
                    onReportedMissionLogs(context);
                    break;
                // Codes 13 and 9 both lead to onNotificationCountUpdate.
                case 9:
                    onNotificationCountUpdate(context);
                    break;
                default:
                    onDataSyncFailure(context, null);
                    break;
            }
        }
    }

    protected void onGetUserInformation(Context context){

    }

    protected void onLocationUpdated(Context context){

    }

    protected void onProductNeedUpdate(Context context){

    }

    protected void onNotificationCountUpdate(Context context){

    }

    protected void onReportedMissionLogs(Context context){

    }

    protected void onDataSyncFailure(Context context, Object additional){

    }
}
