/*
 * Holds one instrument of the code list as plain values, its ID, name and image, which are set one
 * by one and read back unchanged by the pages that show them.
 */
package com.milador.musicplayalong;

/**
 * An instrument a member can pick as theirs, from the code list.
 */
public class MemberIns {
    private String mID;
    private String mName;
    private String mImage;

    public String getID() {
        return mID;
    }

    public void setID(String value) {
        mID = value;
    }

    public String getName() {
        return mName;
    }

    public void setName(String value) {
        mName = value;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String value) {
        mImage = value;
    }
}
