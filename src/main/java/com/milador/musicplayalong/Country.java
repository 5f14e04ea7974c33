/*
 * A plain bean of two strings, both null until set. It has no equals or hashCode, so two instances
 * with the same id count as different in collections.
 */
package com.milador.musicplayalong;

/**
 * A country of the code list, as the country chooser lists it.
 */
public class Country {
    private String mCountryID;
    private String mCountryName;

    public String getCountryID() {
        return mCountryID;
    }

    public void setCountryID(String value) {
        mCountryID = value;
    }

    public String getCountryName() {
        return mCountryName;
    }

    public void setCountryName(String value) {
        mCountryName = value;
    }
}
