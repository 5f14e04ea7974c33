/*
 * Handles connectivity broadcasts by checking the active network; when one is connected or
 * connecting, it uploads stored usage records through UseRecordManager.
 */
package com.milador.musicplayalong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnectivityChangeR";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive action = " + intent.getAction());

        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A missing active network counts as disconnected. A network that is still connecting
        // counts as connected, so the upload may start before the link is fully up.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        Log.i(TAG, "onReceive network isConnected = " + isConnected);

        if (isConnected) {
            // Upload pending usage records once the network is back
            UseRecordManager useRecordManager = new UseRecordManager(context);
            useRecordManager.upload(context);
        }
    }
}
