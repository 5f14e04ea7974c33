/*
 * Stand-in for the BLE MIDI library jp.kshoji.blemidi (not served by any registry), used only by
 * the older player: a MIDI output device, known by its Bluetooth address.
 */
package jp.kshoji.blemidi.device;

public class MidiOutputDevice {
    private final String deviceAddress;

    public MidiOutputDevice(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }
}
