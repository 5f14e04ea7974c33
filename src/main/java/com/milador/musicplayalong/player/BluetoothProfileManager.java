/*
 * Tracks whether an A2DP device with one fixed name is connected and tells registered listeners
 * when that flag changes. A single instance is created on first use and asks the default adapter
 * for the A2DP profile proxy. The proxy arrives asynchronously in the inner service listener,
 * which scans the connected devices and updates the flag. Disconnection of the profile service
 * clears it. The listener list is guarded by its own lock.
 */
package com.milador.musicplayalong.player;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

class BluetoothProfileManager {
    /**
     * Item id passed to listeners when the connection flag changes.
     */
    static final int ID_ITEM_FP90AUDIO_CONNECTION_STATUS = 0;
    private static BluetoothProfileManager INSTANCE;
    private final List<UpdateListener> updateListenerList;
    private BluetoothA2dp bluetoothA2DP;
    private BluetoothProfileListener bluetoothProfileListener;
    private boolean isFP90AudioConnected;

    /**
     * Base listener with an empty callback; subclasses override onItemUpdate to react to changes.
     */
    static class UpdateListener {
        void onItemUpdate(int id){

        }
    }

    /**
     * Only the first caller's context is used; later contexts are ignored once the instance
     * exists.
     */
    public static BluetoothProfileManager instance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new BluetoothProfileManager(context);
        }

        return INSTANCE;
    }

    private BluetoothProfileManager(Context context) {
        updateListenerList = new ArrayList<>();

        if (bluetoothProfileListener == null) {
            this.bluetoothProfileListener = new BluetoothProfileListener();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Without a Bluetooth adapter no proxy is requested, so the flag stays false and
            // listeners are never notified.
            if (adapter != null)
                adapter.getProfileProxy(context, this.bluetoothProfileListener, BluetoothProfile.A2DP);
        }
    }

    boolean isFP90AudioConnected() {
        return isFP90AudioConnected;
    }

    void addUpdateListener(UpdateListener updateListener) {
        synchronized (updateListenerList) {
            // A listener already in the list is not added twice.
            if (updateListenerList.indexOf(updateListener) == -1)
                updateListenerList.add(updateListener);
        }
    }

    void removeUpdateListener(UpdateListener updateListener) {
        synchronized (updateListenerList) {
            updateListenerList.remove(updateListener);
        }
    }

    private void notifyItemUpdate(int id) {
        synchronized (updateListenerList) {
            // Listeners run on the notifying thread while the list lock is held.
            for (UpdateListener listener : updateListenerList)
                listener.onItemUpdate(id);
        }
    }

    private class BluetoothProfileListener implements BluetoothProfile.ServiceListener {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile != BluetoothProfile.A2DP)
                return;

            bluetoothA2DP = (BluetoothA2dp) proxy;
            boolean connected = false;

            for (BluetoothDevice device : bluetoothA2DP.getConnectedDevices()) {
                // Any connected device with this exact name sets the flag.
                if (TextUtils.equals(device.getName(), "FP-90 Audio")) {
                    connected = true;
                }
            }

            // Listeners hear only actual changes, not every service connection.
            if (isFP90AudioConnected != connected) {
                isFP90AudioConnected = connected;
                notifyItemUpdate(ID_ITEM_FP90AUDIO_CONNECTION_STATUS);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile != BluetoothProfile.A2DP)
                return;

            // Losing the profile service drops the proxy and reports the device as disconnected if
            // it was connected.
            bluetoothA2DP = null;
            if (isFP90AudioConnected) {
                isFP90AudioConnected = false;
                notifyItemUpdate(ID_ITEM_FP90AUDIO_CONNECTION_STATUS);
            }
        }
    }
}
