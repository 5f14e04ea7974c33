/*
 * Static helpers only; the private constructor prevents instances.
 */
package com.milador.musicplayalong.wxapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Helpers for the WeChat SDK messages.
 */
public class Util {

    private Util() {
    }

    /**
     * Encodes the bitmap as PNG for a message's thumbData, recycling it afterwards when asked.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycling comes after compressing, since a recycled bitmap can no longer be read; the
        // caller must not use it afterwards.
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
