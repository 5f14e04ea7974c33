/*
 * Discovers BLE MIDI devices and keeps one BleMidiDevice per Bluetooth address, passing their
 * connection and note events on to registered listeners. On Lollipop and later, scanning uses the
 * filtered BluetoothLeScanner. Before that, it uses the older LeScanCallback with its own
 * service-UUID check. Both paths end in onMidiDeviceScanned. Device insertions, scan timers and
 * every listener notification are posted to a Handler on the main looper, so listeners are called
 * on the main thread. A caller starts a scan with startScanDevice, uses connect and disconnect by
 * address on devices the scan has put in the map, and calls terminate to stop scanning and shut
 * every device down.
 */
package com.milador.musicplayalong.player.Midi;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.milador.musicplayalong.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Bluetooth BLE scan MIDI devices, maintain connections
 */

final class BleMidiProvider {

    /**
     * Service UUID strings from a resource array; only the pre-Lollipop scan path compares
     * advertised UUIDs against them.
     */
    private String[] midiUuidStringArray;
    private final Context context;
    private final Handler handler;
    private final BluetoothAdapter bluetoothAdapter;

    /**
     * Pending timeout that ends a time-limited scan; it is set only when startScanDevice gets a
     * positive duration.
     */
    private Runnable stopScanRunnable = null;
    /**
     * Pending restart of an open-ended scan; it is set when startScanDevice gets a duration of
     * zero or less and cleared by stopScanDevice.
     */
    private Runnable scanRunnable = null;

    /**
     * Known devices keyed by Bluetooth address; scanning adds entries, and no method here removes
     * them.
     */
    private final Map<String, BleMidiDevice> deviceMap = new HashMap<>();

    private final List<UpdateListener> updateListenerList = new ArrayList<>();

    private final ScanCallback scanCallback;

    /**
     * Throws UnsupportedOperationException when the device lacks BLE, has no adapter, or has
     * Bluetooth switched off, so a caller must be ready to end up with no provider.
     */
    @SuppressLint("NewApi")
    BleMidiProvider(@NonNull final Context context) throws UnsupportedOperationException {
        // check if BLE is supported on the device
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new UnsupportedOperationException("Bluetooth LE not supported on this device.");
        }

        // get a reference to the BluetoothAdapter through the BluetoothManager
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // is Bluetooth supported on this device?
        if (bluetoothAdapter == null) {
            throw new UnsupportedOperationException("Bluetooth is not available.");
        }

        // Ensures Bluetooth is enabled on the device
        if (!bluetoothAdapter.isEnabled()) {
            throw new UnsupportedOperationException("Bluetooth is disabled.");
        }

        this.context = context;
        // Main-looper handler on which device insertion, scan timers and listener callbacks all
        // run.
        this.handler = new Handler(context.getMainLooper());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanCallback = new ScanCallback() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Only ALL_MATCHES results register a device; first-match and match-lost
                    // callbacks are ignored.
                    switch (callbackType) {
                        case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                            onMidiDeviceScanned(result.getDevice());
                            break;
                        case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                            break;
                        case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                            break;
                    }
                }

            };

        } else {
            // Below Lollipop, leScanCallback is used instead, so this field stays null.
            scanCallback = null;
        }

        // the uuids for the midi service
        midiUuidStringArray = context.getResources().getStringArray(R.array.uuidListForService);
    }

    private void onMidiDeviceScanned(@NonNull final BluetoothDevice bluetoothDevice) {
        // Classic-only devices are ignored; LE and dual-mode devices pass.
        if (bluetoothDevice.getType() != BluetoothDevice.DEVICE_TYPE_LE && bluetoothDevice.getType() != BluetoothDevice.DEVICE_TYPE_DUAL) {
            return;
        }

        // Insertion runs on the main handler, so map updates from scan callbacks are serialized
        // with the other main-thread work here.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (deviceMap) {
                    // A device already seen at this address is left as is, so repeated scan
                    // results create no second device object and send no repeat status update.
                    if (!deviceMap.containsKey(bluetoothDevice.getAddress())) {
                        // The listener lets the new device push its status and note events back
                        // through this provider.
                        deviceMap.put(bluetoothDevice.getAddress(), new BleMidiDevice(bluetoothDevice, new BleMidiDeviceListener()));
                        Log.i(Constants.TAG, "[" + bluetoothDevice.getName() + "] on BLE scan, new device address = " + bluetoothDevice.getAddress());
                        notifyStatusUpdate();
                    }
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // first, check GATT services in the scan response
            ScanRecord parsedScanRecord = ScanRecord.parseFromBytes(scanRecord);
            if (parsedScanRecord == null) {
                return;
            }
            List<ParcelUuid> uuids = parsedScanRecord.getServiceUuids();
            if (uuids == null || uuids.isEmpty()) {
                return;
            }

            // Set when any advertised UUID matches any configured MIDI UUID; the break ends only
            // the inner loop, so the outer loop still walks the remaining advertised UUIDs.
            boolean hasMidiServiceUuids = false;
            for (ParcelUuid uuid : parsedScanRecord.getServiceUuids()) {
                for (String uuidString : midiUuidStringArray) {
                    UUID target = BleUuidUtils.fromString(uuidString);
                    if (BleUuidUtils.matches(uuid.getUuid(), target)) {
                        hasMidiServiceUuids = true;
                        break;
                    }
                }
            }

            if (!hasMidiServiceUuids) {
                return;
            }

            onMidiDeviceScanned(device);
        }
    };

    @SuppressWarnings("deprecation")
    void startScanDevice(int duration) {
        // Scan filters are handed to the platform here, so the ScanCallback path does no UUID
        // check of its own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            // A null scanner leaves the scan unstarted, with no status update and no timer set.
            if (bluetoothLeScanner == null) {
                return;
            }
            bluetoothLeScanner.startScan(
                    BleMidiDeviceUtils.getBleMidiScanFilters(context),
                    new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                    scanCallback);
        } else {
            bluetoothAdapter.startLeScan(leScanCallback);
        }
        notifyStatusUpdate();

        // Cancels a timeout or restart left by an earlier call, so only the latest duration applies.
        if (stopScanRunnable != null) {
            handler.removeCallbacks(stopScanRunnable);
        }
        if (scanRunnable != null) {
            handler.removeCallbacks(scanRunnable);
            scanRunnable = null;
        }
        // Example: duration 5000 stops the scan after 5000 ms. Duration 0 posts a restart that
        // stops and starts again after 3000 ms, and since each restart calls startScanDevice(0)
        // again, the cycle repeats until stopScanDevice is called from outside.
        if (duration > 0) {
            // timeout stop
            stopScanRunnable = new Runnable() {
                @Override
                public void run() {
                    stopScanDevice();
                }
            };
            handler.postDelayed(stopScanRunnable, duration);
        } else {
            // restart the scan periodically
            scanRunnable = new Runnable() {
                @Override
                public void run() {
                    stopScanDevice();
                    startScanDevice(0);
                }
            };
            handler.postDelayed(scanRunnable, 3000);
        }
    }

    @SuppressWarnings("deprecation")
    void stopScanDevice() {
        // Platform errors while stopping, including a missing scanner, are swallowed, so the
        // pending timers below are still cancelled and listeners are still notified.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            } else {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        } catch (Throwable ignored) {
        }
        if (scanRunnable != null) {
            handler.removeCallbacks(scanRunnable);
            scanRunnable = null;
        }
        if (stopScanRunnable != null) {
            handler.removeCallbacks(stopScanRunnable);
            stopScanRunnable = null;
        }
        notifyStatusUpdate();
    }

    /**
     * Unknown addresses and devices that are already connected or connecting are ignored, so
     * repeated calls do not start a second GATT connection.
     */
    void connect(final String deviceAddress) {
        final BleMidiDevice device = deviceMap.get(deviceAddress);
        if (device == null || device.isConnected() || device.isConnecting()) {
            return;
        }
        device.connect(context);
        Log.i(Constants.TAG, "[" + device.getName() + "] connect GATT, address = " + device.getAddress());
    }

    /**
     * Does nothing for unknown or already disconnected devices.
     */
    void disconnect(final String deviceAddress) {
        BleMidiDevice device = deviceMap.get(deviceAddress);
        if (device == null || device.isDisconnected()) {
            return;
        }
        device.disconnect();
        Log.i(Constants.TAG, "[" + device.getName() + "] disconnect GATT, address = " + device.getAddress());
    }

    boolean isConnected(final String deviceAddress) {
        BleMidiDevice device = deviceMap.get(deviceAddress);
        if (device == null) {
            return false;
        }
        return device.isConnected();
    }

    boolean isConnecting(final @NonNull String deviceAddress) {
        BleMidiDevice device = deviceMap.get(deviceAddress);
        if (device == null) {
            return false;
        }
        return device.isConnecting();
    }

    /**
     * Returns a fresh list of the current values, so callers can iterate it while scanning adds
     * devices.
     */
    @NonNull
    List<BleMidiDevice> getMidiDeviceList() {
        return new ArrayList<>(deviceMap.values());
    }

    /**
     * A listener that is already registered is not added twice.
     */
    void addUpdateListener(final @Nullable UpdateListener listener) {
        synchronized (updateListenerList) {
            if (updateListenerList.indexOf(listener) == -1) {
                updateListenerList.add(listener);
            }
        }
    }

    void removeUpdateListener(UpdateListener listener) {
        synchronized (updateListenerList) {
            updateListenerList.remove(listener);
        }
    }

    /**
     * Stops scanning and terminates each known device; the devices stay in the map.
     */
    void terminate() {
        stopScanDevice();
        for (BleMidiDevice device : deviceMap.values()) {
            device.terminate();
        }
    }

    /**
     * Skips posting when there is no listener. Otherwise listeners are called later on the main
     * thread under the list lock, so add and remove calls from other threads wait for a dispatch
     * in progress.
     */
    private void notifyStatusUpdate() {
        if (updateListenerList.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (updateListenerList) {
                    for (UpdateListener listener : updateListenerList) {
                        listener.onStatusUpdate();
                    }
                }
            }
        });
    }

    /**
     * Same dispatch as notifyStatusUpdate, carrying the device address, pitch and device
     * timestamp.
     */
    private void notifyNoteOn(final String deviceAddress, final int pitch, final long timeStamp) {
        if (updateListenerList.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (updateListenerList) {
                    for (UpdateListener listener : updateListenerList) {
                        listener.onNoteOn(deviceAddress, pitch, timeStamp);
                    }
                }
            }
        });
    }

    private void notifyNoteOff(final String deviceAddress, final int pitch, final long timeStamp) {
        if (updateListenerList.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (updateListenerList) {
                    for (UpdateListener listener : updateListenerList) {
                        listener.onNoteOff(deviceAddress, pitch, timeStamp);
                    }
                }
            }
        });
    }

    /**
     * No-op defaults, so a subscriber overrides only the events it needs.
     */
    static class UpdateListener {
        void onStatusUpdate() {

        }

        void onNoteOn(String deviceAddress, int pitch, long timeStamp) {

        }

        void onNoteOff(String deviceAddress, int pitch, long timeStamp) {

        }
    }

    /**
     * Bridges each BleMidiDevice's callbacks into this provider's main-thread listener dispatch.
     */
    private class BleMidiDeviceListener extends BleMidiDevice.UpdateListener {
        @Override
        void onStatusUpdate(BleMidiDevice device) {
            notifyStatusUpdate();
        }

        @Override
        void onNoteOn(String deviceAddress, int pitch, long timeStamp) {
            notifyNoteOn(deviceAddress, pitch, timeStamp);
        }

        @Override
        void onNoteOff(String deviceAddress, int pitch, long timeStamp) {
            notifyNoteOff(deviceAddress, pitch, timeStamp);
        }
    }
}
