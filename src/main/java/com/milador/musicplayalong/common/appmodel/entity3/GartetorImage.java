/*
 * Describes one library picture that Gson reads from ID, Url and IsMain. The bitmap field is
 * transient, so Gson skips it in both directions. It starts null and is set only by a caller
 * through setBitmap, which lets a loaded image stay with its entry.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.graphics.Bitmap;
import com.google.gson.annotations.SerializedName;

/**
 * A picture of the user's photo library (avatars); the bitmap is kept once loaded.
 */
public class GartetorImage {
    @SerializedName("ID")
    private String imageId;
    @SerializedName("Url")
    private String imageUrl;
    @SerializedName("IsMain")
    private String isMain;
    private transient Bitmap bitmap;

    public GartetorImage() {
    }

    public String getImageId() {
        return imageId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

}
