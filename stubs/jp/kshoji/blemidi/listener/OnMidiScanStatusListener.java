/*
 * Stand-in for the BLE MIDI library jp.kshoji.blemidi (not served by any registry), used only by
 * the older player's MidiDeviceManager: the scan status callback.
 */
package jp.kshoji.blemidi.listener;

public interface OnMidiScanStatusListener {
    void onMidiScanStatusChanged(boolean isScanning);
}
