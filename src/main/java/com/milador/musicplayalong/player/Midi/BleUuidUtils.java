/*
 * Builds and compares Bluetooth UUIDs. A 16 or 32-bit short value is placed into the base UUID, a
 * string in full or short hex form is parsed into a UUID, and matches compares two UUIDs.
 */
package com.milador.musicplayalong.player.Midi;

import java.util.UUID;

/**
 * UUIDs of the Bluetooth base form: a 16 or 32-bit short value stands for
 * 0000xxxx-0000-1000-8000-00805F9B34FB.
 */
final class BleUuidUtils {
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;
    private static final long BASE_UUID_MSB_LOW = 0x1000L;

    private BleUuidUtils() {
    }

    static UUID fromShortValue(int shortValue) {
        // The mask keeps the int unsigned before the 32-bit shift; e.g. 0x2902 becomes the high
        // half 0x0000290200001000, which is paired with the fixed low half.
        return new UUID(((shortValue & 0xffffffffL) << 32) | BASE_UUID_MSB_LOW, BASE_UUID_LSB);
    }

    /**
     * Accepts the full form or a short hex form such as "2902" or "0x2902".
     */
    static UUID fromString(String uuidString) {
        String value = uuidString.trim();
        if (value.startsWith("0x") || value.startsWith("0X")) {
            value = value.substring(2);
        }
        // Up to eight characters without a dash count as a short value; parseLong throws
        // NumberFormatException on non-hex text, and a null string fails earlier at trim.
        if (value.length() <= 8 && !value.contains("-")) {
            return fromShortValue((int) Long.parseLong(value, 16));
        }
        return UUID.fromString(value);
    }

    static boolean matches(UUID src, UUID dst) {
        // Gives false whenever src is null, whatever dst is.
        return src != null && src.equals(dst);
    }
}
