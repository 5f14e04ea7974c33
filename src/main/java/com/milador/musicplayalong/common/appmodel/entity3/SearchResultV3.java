/*
 * Collects one search response, split into media, packaged and single products from the Channel,
 * Package and Product keys. It also holds a myProducts list with no SerializedName, which Gson
 * maps only under its field name. Each count getter returns the stored count when that count is
 * non-zero. Otherwise it falls back to the size of its list and caches that size.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchResultV3 {

    @SerializedName("Channel")
    private List<Media> media;

    private List<ProductV3> myProducts;

    @SerializedName("Package")
    private List<ProductV3> packageds;

    @SerializedName("Product")
    private List<ProductV3> singles;

    private int mediaCount;
    private int myProductsCount;
    private int packagedsCount;
    private int singlesCount;

    public List<Media> getMedia() {
        return media;
    }

    public void setMedia(List<Media> media) {
        this.media = media;
    }

    public List<ProductV3> getMyProducts() {
        return myProducts;
    }

    public void setMyProducts(List<ProductV3> myProducts) {
        this.myProducts = myProducts;
    }

    public List<ProductV3> getPackageds() {
        return packageds;
    }

    public void setPackageds(List<ProductV3> packageds) {
        this.packageds = packageds;
    }

    public List<ProductV3> getSingles() {
        return singles;
    }

    public void setSingles(List<ProductV3> singles) {
        this.singles = singles;
    }

    public int getMediaCount() {
        // Zero means unset, so with a null list the result stays 0, and a stored 0 is recomputed:
        // setMediaCount(0) with four media still yields 4. A nonzero stored count wins over the
        // list, so setMediaCount(10) with four media yields 10. Once a non-empty size is cached,
        // later changes to the list are not counted.
        if (mediaCount == 0 && media != null) {
            mediaCount = media.size();
        }
        return mediaCount;
    }

    public void setMediaCount(int mediaCount) {
        this.mediaCount = mediaCount;
    }

    public int getMyProductsCount() {

        // Same rule as getMediaCount, applied to myProducts.
        if (myProductsCount == 0 && myProducts != null) {
            myProductsCount = myProducts.size();
        }

        return myProductsCount;
    }

    public void setMyProductsCount(int myProductsCount) {
        this.myProductsCount = myProductsCount;
    }

    public int getPackagedsCount() {

        // Same rule as getMediaCount, applied to packageds.
        if (packagedsCount == 0 && packageds != null) {
            packagedsCount = packageds.size();
        }

        return packagedsCount;
    }

    public void setPackagedsCount(int packagedsCount) {
        this.packagedsCount = packagedsCount;
    }

    public int getSinglesCount() {

        // Same rule as getMediaCount, applied to singles.
        if (singlesCount == 0 && singles != null) {
            singlesCount = singles.size();
        }

        return singlesCount;
    }

    public void setSinglesCount(int singlesCount) {
        this.singlesCount = singlesCount;
    }
}
