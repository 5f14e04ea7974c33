/*
 * Plist element names matched against SAX local names; array and dict are public because the model
 * package's nodes also match them.
 */
package com.milador.musicplayalong.player.PlistParser;

public class Constants {
    static final String TAG_PLIST = "plist";
    public static final String TAG_ARRAY = "array";
    static final String TAG_KEY = "key";
    static final String TAG_STRING = "string";
    public static final String TAG_DICT = "dict";
    static final String TAG_INTEGER = "integer";
    static final String TAG_FALSE = "false";
    static final String TAG_TRUE = "true";
}
