/*
 * Classifies scanned QR strings as web links or codes and turns a link into the app scheme by
 * keeping the part after the "app/" tag.
 */
package com.milador.musicplayalong.common.util;

public class QRCodeParseUtils {
    private final static String GARTETOR_SCHEME_LINK = "http://www.musicapp.example";
    private final static String GARTETOR_SCHEME_LINK_TAG = "app/";
    private final static String GARTETOR_SCHEME_CODE = "musicapp://musicapp.example/";

    public final static int TYPE_CODE = 0x00000001;
    public final static int TYPE_LINK = 0x00000002;
    public static int getStrType(String scanString)
    {
        // Anything not starting with the web link prefix counts as a code.
        if (scanString.startsWith(GARTETOR_SCHEME_LINK)) return TYPE_LINK;
        return TYPE_CODE;
    }

    public static String parseStr(String scanString)
    {
        // Without the tag, indexOf gives -1, plus 4 gives 3, dropping three characters.
        int index = scanString.indexOf(GARTETOR_SCHEME_LINK_TAG);
        index += GARTETOR_SCHEME_LINK_TAG.length();
        String code = scanString.substring(index);
        return GARTETOR_SCHEME_CODE + code;
    }
}
