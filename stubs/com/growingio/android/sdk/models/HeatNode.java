/*
 * Stand-in for the GrowingIO SDK's HeatNode (not served by any registry): a heat-map node read
 * from a Parcel.
 */
package com.growingio.android.sdk.models;

import android.os.Parcel;

public class HeatNode {
    public final String xpath;
    public final int count;

    public HeatNode(Parcel source) {
        xpath = source.readString();
        count = source.readInt();
    }
}
