/*
 * A Parcelable.Creator for HeatNode: createFromParcel and newArray forward to typed helpers that
 * call the HeatNode parcel constructor or allocate a HeatNode array of the requested size.
 */
package com.growingio.android.sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

/* package */final class ParcelCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        return createTyped(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newTypedArray(size);
    }

    public HeatNode createTyped(Parcel source) {
        return new HeatNode(source);
    }

    public HeatNode[] newTypedArray(int size) {
        return new HeatNode[size];
    }
}
