/*
 * Holds one search choice of the code list; a genre's list of music kinds stays null until it is
 * set.
 */
package com.milador.musicplayalong;

import java.util.List;

/**
 * A choice of a search spinner (a genre, publisher, level...), from the code list. A genre also
 * names the music kinds that go with it. The spinners show its name.
 */
public class SearchItem {
    private String mID;
    private String mName;
    private List<String> mWithMusicKind;

    public String getID() {
        return mID;
    }

    public void setID(String id) {
        mID = id;
    }

    public void setName(String name) {
        mName = name;
    }

    public List<String> getWithMusicKind() {
        return mWithMusicKind;
    }

    public void setWithMusicKind(List<String> withMusicKind) {
        mWithMusicKind = withMusicKind;
    }

    /**
     * Adapters such as ArrayAdapter display an item by its toString, so the spinners show the name
     * set here.
     */
    @Override
    public String toString() {
        return mName;
    }
}
