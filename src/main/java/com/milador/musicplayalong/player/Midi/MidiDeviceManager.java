/*
 * Single process-wide front for BLE MIDI: it wraps one BleMidiProvider, keeps at most one device
 * connected, and turns note-on/note-off pairs into finished MidiNote objects for its own
 * listeners. Provider status updates arrive on the main thread and are passed straight on as
 * connection changes. Note events are posted to a private worker thread, where they are paired by
 * pitch and delivered. The provider field stays null when Bluetooth LE is unavailable, and each
 * public method then returns an empty or false result or does nothing. stopAndRelease tears the
 * singleton down, so the next instance call builds a fresh one.
 */
package com.milador.musicplayalong.player.Midi;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.milador.musicplayalong.player.model.MidiNote;

import java.util.ArrayList;
import java.util.List;

public class MidiDeviceManager {
    public final static int ON_MIDI_NOTE_IN_DELAY = 150;

    private static MidiDeviceManager INSTANCE;
    private BleMidiProvider bleMidiProvider;
    private final List<UpdateListener> updateListenerList = new ArrayList<>();

    /**
     * Open notes keyed by pitch only, so a second note-on for a pitch before its note-off replaces
     * the first, and notes at the same pitch from different devices share one slot.
     */
    private SparseArray<MidiNote> midiNoteMap = new SparseArray<>();

    private BleMidiProvider.UpdateListener bleMidiProviderListener = new BleMidiProvider.UpdateListener() {
        @Override
        void onStatusUpdate() {
            notifyConnectionStatusChanged();
        }

        @Override
        void onNoteOn(String deviceAddress, int pitch, long timeStamp) {
            onMidiNoteOn(deviceAddress, pitch, timeStamp);
        }

        @Override
        void onNoteOff(String deviceAddress, int pitch, long timeStamp) {
            onMidiNoteOff(deviceAddress, pitch, timeStamp);
        }
    };

    /**
     * Worker thread on which the note-on and note-off tasks run in posting order, so their use of
     * midiNoteMap is serialized.
     */
    private HandlerThread workerThread = new HandlerThread("Midi device worker thread.");
    private Handler workerHandler;

    private MidiDeviceManager(Context context) {
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        try {
            // A construction failure (no BLE, no adapter, Bluetooth off) is only printed, leaving
            // bleMidiProvider null.
            this.bleMidiProvider = new BleMidiProvider(context);
            this.bleMidiProvider.addUpdateListener(bleMidiProviderListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The context is used only when no instance exists yet.
     */
    public static MidiDeviceManager instance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new MidiDeviceManager(context);
        }
        return INSTANCE;
    }

    public static void stopAndRelease() {
        if (INSTANCE != null) {
            if (INSTANCE.bleMidiProvider != null) {
                // The listener is detached before terminate, so status updates caused by the
                // shutdown do not reach this manager.
                INSTANCE.bleMidiProvider.removeUpdateListener(INSTANCE.bleMidiProviderListener);
                INSTANCE.bleMidiProvider.terminate();
            }
            // Pending note tasks are dropped before the worker thread quits; after INSTANCE is
            // nulled, the next instance call creates a new manager.
            INSTANCE.workerHandler.removeCallbacksAndMessages(null);
            if (INSTANCE.workerThread != null) {
                INSTANCE.workerThread.quit();
            }
            INSTANCE.updateListenerList.clear();
            INSTANCE.midiNoteMap.clear();
            INSTANCE = null;
        }
    }

    /**
     * True only when at least one known device is connected.
     */
    public boolean isReady() {
        if (this.bleMidiProvider == null
                || this.bleMidiProvider.getMidiDeviceList().isEmpty()) {
            return false;
        }

        boolean isReady = false;
        for (BleMidiDevice device : bleMidiProvider.getMidiDeviceList()) {
            if (device.isConnected()) {
                isReady = true;
                break;
            }
        }

        return isReady;
    }

    /**
     * Builds a new provider, for example after Bluetooth has been switched on, so the constructor
     * checks run again.
     */
    public void reset(Context context) {
        if (this.bleMidiProvider != null) {
            this.bleMidiProvider.removeUpdateListener(bleMidiProviderListener);
            this.bleMidiProvider.terminate();
        }

        try {
            this.bleMidiProvider = new BleMidiProvider(context);
            this.bleMidiProvider.addUpdateListener(bleMidiProviderListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void startBleDeviceScan() {
        if (bleMidiProvider != null) {
            // A duration of 0 makes the provider restart the scan every 3000 ms until
            // stopBleDeviceScan is called.
            bleMidiProvider.startScanDevice(0);
        }
    }

    public void stopBleDeviceScan() {
        if (bleMidiProvider != null) {
            bleMidiProvider.stopScanDevice();
        }
    }

    public boolean isConnecting(@NonNull MidiDevice device) {
        return bleMidiProvider != null && bleMidiProvider.isConnecting(device.getAddress());
    }

    public boolean isConnected(@NonNull MidiDevice device) {
        return bleMidiProvider != null && bleMidiProvider.isConnected(device.getAddress());
    }

    public void connect(@NonNull MidiDevice device) {
        String address = device.getAddress();

        if (bleMidiProvider == null
                || bleMidiProvider.isConnected(address)
                || bleMidiProvider.isConnecting(address))
            return;

        // disconnect all first
        for (BleMidiDevice currDevice : bleMidiProvider.getMidiDeviceList()) {
            currDevice.disconnect();
        }

        bleMidiProvider.connect(address);
    }

    public void disconnect(@NonNull MidiDevice device) {
        if (bleMidiProvider == null) return;

        bleMidiProvider.disconnect(device.getAddress());
    }

    @NonNull
    public List<MidiDevice> getMidiDeviceList() {
        List<MidiDevice> deviceList = new ArrayList<>();
        if (bleMidiProvider == null) return deviceList;

        for (BleMidiDevice bleMidiDevice : bleMidiProvider.getMidiDeviceList()) {
            MidiDevice device = new MidiDevice();
            device.setName(bleMidiDevice.getName());
            device.setAddress(bleMidiDevice.getAddress());
            // Connected takes precedence over connecting, which takes precedence over
            // disconnected.
            device.setConnectStatus(bleMidiDevice.isConnected() ? MidiDevice.ConnectStatus.CONNECTED : (bleMidiDevice.isConnecting() ? MidiDevice.ConnectStatus.CONNECTING : MidiDevice.ConnectStatus.DISCONNECTED));
            deviceList.add(device);
        }
        return deviceList;
    }

    private void onMidiNoteOn(String deviceAddress, final int pitch, final long deviceTimeStamp) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                MidiNote note = new MidiNote();
                note.setPitch(pitch);
                note.setTimeStamp(deviceTimeStamp);

                midiNoteMap.put(pitch, note);
            }
        });

    }

    private void onMidiNoteOff(final String deviceAddress, final int pitch, final long deviceTimeStamp) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                MidiNote note = midiNoteMap.get(pitch);
                // A note-off with no stored note-on at that pitch is dropped.
                if (note != null) {
                    midiNoteMap.remove(pitch);

                    // Example: a note-on at 200 and a note-off at 450 give (450 - 200) × 1000 =
                    // 250000.
                    note.setDuration((deviceTimeStamp - note.getTimeStamp()) * 1000);

                    List<MidiNote> notes = new ArrayList<>();
                    notes.add(note);
                    // Listeners receive note-in events on the worker thread, not the main thread.
                    notifyMidiNoteIn(deviceAddress, notes);
                }
            }
        });

    }

    public void addUpdateListener(UpdateListener listener) {
        synchronized (updateListenerList) {
            if (updateListenerList.indexOf(listener) == -1) {
                updateListenerList.add(listener);
            }
        }
    }

    public void removeUpdateListener(UpdateListener listener) {
        synchronized (updateListenerList) {
            updateListenerList.remove(listener);
        }
    }

    /**
     * Runs on the thread of the provider's status dispatch, which is its main-looper handler.
     */
    private void notifyConnectionStatusChanged() {
        synchronized (updateListenerList) {
            for (UpdateListener listener : updateListenerList) {
                listener.onConnectionStatusChanged();
            }
        }
    }

    private void notifyMidiNoteIn(String deviceAddress, List<MidiNote> note) {
        synchronized (updateListenerList) {
            for (UpdateListener listener : updateListenerList) {
                listener.onMidiNoteIn(deviceAddress, note);
            }
        }
    }

    public static class UpdateListener {
        protected void onConnectionStatusChanged() {

        }

        protected void onMidiNoteIn(String deviceAddress, List<MidiNote> note) {

        }
    }
}
