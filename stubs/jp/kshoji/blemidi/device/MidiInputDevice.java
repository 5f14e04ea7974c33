/*
 * Stand-in for the BLE MIDI library jp.kshoji.blemidi (not served by any registry), used only by
 * the older player: a MIDI input device, known by its Bluetooth address, with the listener for
 * its note events.
 */
package jp.kshoji.blemidi.device;

import jp.kshoji.blemidi.listener.OnMidiInputEventListener;

public class MidiInputDevice {
    private final String deviceAddress;
    private OnMidiInputEventListener listener;

    public MidiInputDevice(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    /**
     * Never called here; the library's device calls it for each note received.
     */
    public void setOnMidiInputEventListener(OnMidiInputEventListener listener) {
        this.listener = listener;
    }
}
