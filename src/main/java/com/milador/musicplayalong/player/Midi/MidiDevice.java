/*
 * Plain holder for one listed MIDI device, filled through its setters; its status starts as
 * DISCONNECTED until it is set.
 */
package com.milador.musicplayalong.player.Midi;

/**
 * A MIDI device as the settings screen lists it: name, Bluetooth address and connection state,
 * copied from the provider's device when the list is built.
 */
public class MidiDevice {
    public enum ConnectStatus {CONNECTED, CONNECTING, DISCONNECTED}

    private String name;
    private String address;
    private ConnectStatus connectStatus = ConnectStatus.DISCONNECTED;

    /**
     * Stable per address, so a device keeps its list id across rebuilt lists.
     */
    public long getId() {
        // A null address maps to id 0, and two different addresses with the same hash code share
        // an id.
        return address == null ? 0 : address.hashCode();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public ConnectStatus getConnectStatus() {
        return connectStatus;
    }

    public void setConnectStatus(ConnectStatus connectStatus) {
        this.connectStatus = connectStatus;
    }
}
