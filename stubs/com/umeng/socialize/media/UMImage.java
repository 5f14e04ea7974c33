/*
 * Stand-in for the UMeng social SDK's image media (com.umeng.socialize): an image given by URL,
 * drawable id or bytes, with an optional thumbnail.
 */
package com.umeng.socialize.media;

import android.content.Context;

/**
 * Only URL, drawable id and byte constructors; the SDK's class also accepts a File or a Bitmap.
 */
public class UMImage {
    private final String url;
    private final int resId;
    private final byte[] bytes;
    private UMImage thumb;

    public UMImage(Context context, String url) {
        this.url = url;
        this.resId = 0;
        this.bytes = null;
    }

    public UMImage(Context context, int resId) {
        this.url = null;
        this.resId = resId;
        this.bytes = null;
    }

    public UMImage(Context context, byte[] bytes) {
        this.url = null;
        this.resId = 0;
        this.bytes = bytes;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    public String toUrl() {
        return url;
    }
}
