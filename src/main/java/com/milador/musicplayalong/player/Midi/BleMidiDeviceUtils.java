/*
 * Used in two steps: the scan filters built from the resource UUID list narrow a Bluetooth LE scan
 * to candidate devices, and after service discovery getMidiInputCharacteristic picks the
 * characteristic that delivers the MIDI packets. Both steps compare UUIDs through BleUuidUtils
 * rather than by equals.
 */
package com.milador.musicplayalong.player.Midi;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import com.milador.musicplayalong.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The MIDI over Bluetooth LE service: the service UUIDs come from R.array.uuidListForService and
 * its data I/O characteristic carries the MIDI packets as notifications.
 */
final class BleMidiDeviceUtils {
    private static final UUID MIDI_SERVICE = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    private static final UUID MIDI_DATA_IO_CHARACTERISTIC = UUID.fromString("7772E5DB-3868-4112-A1A9-F2669D106BF3");

    private BleMidiDeviceUtils() {
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static List<ScanFilter> getBleMidiScanFilters(Context context) {
        List<ScanFilter> filters = new ArrayList<>();
        // One filter per configured UUID; a scan result that matches any one of the filters is
        // reported.
        for (String uuid : context.getResources().getStringArray(R.array.uuidListForService)) {
            filters.add(new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(BleUuidUtils.fromString(uuid)))
                    .build());
        }
        return filters;
    }

    /**
     * The MIDI data characteristic of the MIDI service, if it can notify; otherwise null.
     */
    static BluetoothGattCharacteristic getMidiInputCharacteristic(BluetoothGatt gatt) {
        // Lists only services found by a completed service discovery, so call this after discovery
        // has finished.
        for (BluetoothGattService service : gatt.getServices()) {
            if (!BleUuidUtils.matches(service.getUuid(), MIDI_SERVICE)) {
                continue;
            }
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                // Both the UUID and the notify property must match; the first characteristic that
                // matches is returned.
                if (BleUuidUtils.matches(characteristic.getUuid(), MIDI_DATA_IO_CHARACTERISTIC)
                        && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    return characteristic;
                }
            }
        }
        return null;
    }
}
