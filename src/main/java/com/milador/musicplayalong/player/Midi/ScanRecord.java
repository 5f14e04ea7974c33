/*
 * Parses raw BLE advertising bytes into the list of advertised service UUIDs. parseFromBytes walks
 * the AD structures in order and hands each UUID-list structure to parseUuids, which decodes its
 * 16, 32 or 128-bit entries into one shared list; all other AD types are skipped. The finished
 * list is wrapped in a ScanRecord.
 */
package com.milador.musicplayalong.player.Midi;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Advertising data of a BLE scan (pre-Lollipop scan path): a run of AD structures, each a length
 * byte, a type byte and length - 1 data bytes. Only the service UUID lists are kept.
 */
final class ScanRecord {
    private static final int TYPE_UUID16_INCOMPLETE = 0x02;
    private static final int TYPE_UUID16 = 0x03;
    private static final int TYPE_UUID32_INCOMPLETE = 0x04;
    private static final int TYPE_UUID32 = 0x05;
    private static final int TYPE_UUID128_INCOMPLETE = 0x06;
    private static final int TYPE_UUID128 = 0x07;

    private final List<ParcelUuid> serviceUuids;

    private ScanRecord(List<ParcelUuid> serviceUuids) {
        this.serviceUuids = serviceUuids;
    }

    /**
     * Null when no UUID list is advertised.
     */
    List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    /**
     * Returns null for a null or malformed record. A zero length byte ends the data (padding).
     */
    static ScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        List<ParcelUuid> uuids = new ArrayList<>();
        int position = 0;
        try {
            while (position < scanRecord.length) {
                // The length byte counts the type byte too, so the data is length - 1 bytes; a
                // length of 1 carries a type and no data.
                int length = scanRecord[position++] & 0xff;
                if (length == 0) {
                    break;
                }
                int dataLength = length - 1;
                int type = scanRecord[position++] & 0xff;
                // A structure that runs past the array end makes the whole record malformed,
                // giving null instead of a partial list. E.g. in a 10-byte array, a length byte 5
                // at index 7 puts the type at 8 and the data at 9, and 9 + 4 > 10.
                if (position + dataLength > scanRecord.length) {
                    return null;
                }
                switch (type) {
                    case TYPE_UUID16_INCOMPLETE:
                    case TYPE_UUID16:
                        parseUuids(scanRecord, position, dataLength, 2, uuids);
                        break;
                    case TYPE_UUID32_INCOMPLETE:
                    case TYPE_UUID32:
                        parseUuids(scanRecord, position, dataLength, 4, uuids);
                        break;
                    case TYPE_UUID128_INCOMPLETE:
                    case TYPE_UUID128:
                        parseUuids(scanRecord, position, dataLength, 16, uuids);
                        break;
                }
                position += dataLength;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
        // An empty result becomes null, so callers must test getServiceUuids for null rather than
        // for emptiness.
        return new ScanRecord(uuids.isEmpty() ? null : uuids);
    }

    /**
     * UUIDs are little-endian in advertising data.
     */
    private static void parseUuids(byte[] data, int offset, int length, int uuidLength, List<ParcelUuid> out) {
        // Only whole entries are read, and trailing bytes shorter than one UUID are dropped; e.g.
        // 5 data bytes in a 16-bit list give two UUIDs.
        for (int i = offset; i + uuidLength <= offset + length; i += uuidLength) {
            if (uuidLength == 16) {
                long lsb = 0;
                long msb = 0;
                // Counting b down from 7 puts data[i] in the lowest position, which reverses the
                // little-endian order; bytes 0-7 form the low half and bytes 8-15 the high half.
                for (int b = 7; b >= 0; b--) {
                    lsb = (lsb << 8) | (data[i + b] & 0xff);
                    msb = (msb << 8) | (data[i + 8 + b] & 0xff);
                }
                out.add(new ParcelUuid(new UUID(msb, lsb)));
            } else {
                int value = 0;
                for (int b = uuidLength - 1; b >= 0; b--) {
                    // Same reversal for short values: bytes 02 29 give 0x2902, which
                    // BleUuidUtils.fromShortValue then expands.
                    value = (value << 8) | (data[i + b] & 0xff);
                }
                out.add(new ParcelUuid(BleUuidUtils.fromShortValue(value)));
            }
        }
    }
}
