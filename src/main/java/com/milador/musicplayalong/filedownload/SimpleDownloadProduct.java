/*
 * A Parcelable pair of product id and product type, so that lists of products can be passed
 * between components in Intent extras. It writes the two strings in a fixed order and reads them
 * back in the same order.
 */
package com.milador.musicplayalong.filedownload;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The id and type of one product to download. A list of these travels to DownloadService as a
 * parcelable extra; type "1" is a single, any other type a package.
 */
public class SimpleDownloadProduct implements Parcelable {
    private String productId;
    private String productType;

    public SimpleDownloadProduct(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    /**
     * Reads the id and then the type, the order writeToParcel writes them. Changing one order
     * without the other swaps the fields.
     */
    protected SimpleDownloadProduct(Parcel in) {
        this.productId = in.readString();
        this.productType = in.readString();
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    /**
     * Android finds this static CREATOR field to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<SimpleDownloadProduct> CREATOR = new Creator<SimpleDownloadProduct>() {
        @Override
        public SimpleDownloadProduct createFromParcel(Parcel in) {
            return new SimpleDownloadProduct(in);
        }

        @Override
        public SimpleDownloadProduct[] newArray(int size) {
            return new SimpleDownloadProduct[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.productId);
        dest.writeString(this.productType);
    }
}
