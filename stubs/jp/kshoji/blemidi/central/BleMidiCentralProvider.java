/*
 * Stand-in for the BLE MIDI library jp.kshoji.blemidi (not served by any registry), used only by
 * the older player's MidiDeviceManager. A plain stand-in: it checks for Bluetooth LE as the
 * library does and reports the scan starting and ending after its duration, but it attaches no
 * device (the live player has its own BLE MIDI classes in player/Midi).
 */
package jp.kshoji.blemidi.central;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import jp.kshoji.blemidi.device.MidiInputDevice;
import jp.kshoji.blemidi.listener.OnMidiDeviceAttachedListener;
import jp.kshoji.blemidi.listener.OnMidiDeviceDetachedListener;
import jp.kshoji.blemidi.listener.OnMidiScanStatusListener;

public class BleMidiCentralProvider {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<MidiInputDevice> midiInputDevices = new HashSet<>();
    private OnMidiScanStatusListener scanStatusListener;
    private boolean scanning;

    private final Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            stopScanDevice();
        }
    };

    public BleMidiCentralProvider(Context context) throws UnsupportedOperationException, SecurityException {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new UnsupportedOperationException("Bluetooth LE not supported on this device.");
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            throw new UnsupportedOperationException("Bluetooth is not available.");
        }
        if (!adapter.isEnabled()) {
            throw new UnsupportedOperationException("Bluetooth is disabled.");
        }
    }

    /**
     * Always empty here, since nothing adds to the set; the library's holds the connected input
     * devices.
     */
    public Set<MidiInputDevice> getMidiInputDevices() {
        return new HashSet<>(midiInputDevices);
    }

    /**
     * Ignored, as is the detach listener below; the library keeps both to report devices it
     * connects and loses.
     */
    public void setOnMidiDeviceAttachedListener(OnMidiDeviceAttachedListener listener) {
    }

    public void setOnMidiDeviceDetachedListener(OnMidiDeviceDetachedListener listener) {
    }

    public void setOnMidiScanStatusListener(OnMidiScanStatusListener listener) {
        this.scanStatusListener = listener;
    }

    /**
     * Starts no Bluetooth scan, only the status change; the library scans for BLE MIDI devices
     * until the timeout.
     */
    public void startScanDevice(int timeoutInMilliSeconds) {
        handler.removeCallbacks(stopScanRunnable);
        setScanning(true);
        if (timeoutInMilliSeconds > 0) {
            handler.postDelayed(stopScanRunnable, timeoutInMilliSeconds);
        }
    }

    public void stopScanDevice() {
        handler.removeCallbacks(stopScanRunnable);
        setScanning(false);
    }

    public void terminate() {
        stopScanDevice();
        midiInputDevices.clear();
    }

    private void setScanning(boolean scanning) {
        if (this.scanning == scanning) {
            return;
        }
        this.scanning = scanning;
        if (scanStatusListener != null) {
            scanStatusListener.onMidiScanStatusChanged(scanning);
        }
    }
}
