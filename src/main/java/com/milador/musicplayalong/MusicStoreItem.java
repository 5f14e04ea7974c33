/*
 * Holds one store of the code list as an ID and a display name, set field by field and read back
 * unchanged.
 */
package com.milador.musicplayalong;

/**
 * A music store of the code list: its ID and name.
 */
public class MusicStoreItem {
    private String mStoreID;
    private String mStoreName;

    public String getStoreID() {
        return mStoreID;
    }

    public void setStoreID(String value) {
        mStoreID = value;
    }

    public String getStoreName() {
        return mStoreName;
    }

    public void setStoreName(String value) {
        mStoreName = value;
    }
}
