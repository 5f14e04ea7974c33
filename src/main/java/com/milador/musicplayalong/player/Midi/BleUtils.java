/*
 * Turns byte arrays into compact hex text for log lines through bytesToHex, which keeps no state
 * between calls.
 */
package com.milador.musicplayalong.player.Midi;

/**
 * Byte helpers for the BLE MIDI log lines.
 */
final class BleUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private BleUtils() {
    }

    /**
     * Upper-case hex, two digits a byte, no separator; null gives "null".
     */
    static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The shift moves the high nibble down and the mask drops the sign bits; for byte -1
            // (0xFF) the shift gives -1, the mask makes it 15, and the pair reads "FF".
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }
}
