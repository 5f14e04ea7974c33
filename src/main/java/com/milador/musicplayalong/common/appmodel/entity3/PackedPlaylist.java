/*
 * Maps a JSON block of Playlist objects together with a "modify_datetime" stamp, and turns that
 * stamp into a Date for callers.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class PackedPlaylist {

    @Expose
    @SerializedName("modify_datetime")
    private long modifiedDateTime;

    @Expose
    @SerializedName("playlist")
    private List<Playlist> playlists;

    /**
     * Treats the stamp as seconds: it multiplies by 1000 for the millisecond Date constructor, so
     * 1500000000 becomes 1500000000000 ms. Zero or a negative value gives null.
     */
    public Date getModifiedDateObject() {
        if (modifiedDateTime > 0) {
            return new Date(getModifiedDateTime() * 1000);
        }
        return null;
    }

    public long getModifiedDateTime() {
        return modifiedDateTime;
    }

    public void setModifiedDateTime(long modifiedDateTime) {
        this.modifiedDateTime = modifiedDateTime;
    }

    public List<Playlist> getPlaylists() {
        return playlists;
    }

    public void setPlaylists(List<Playlist> playlists) {
        this.playlists = playlists;
    }
}
