/*
 * Built through its setters and serialized by Gson before a share is sent; the JSON keys match
 * SharedPlaylist's, and Gson writes the array here and the List there as the same JSON array.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The playlists sent with a share, packed as JSON with their sharing time in seconds; only exposed fields are written.
 */
public class SharingPlaylistPack {
    @Expose
    @SerializedName("playlist")
    private Playlist[] playlists;
    @Expose
    @SerializedName("modify_datetime")
    private long sharingDateTime;

    public SharingPlaylistPack() {
    }

    public void setPlaylists(Playlist[] playlists) {
        this.playlists = playlists;
    }

    public void setSharingDateTime(long sharingDateTime) {
        this.sharingDateTime = sharingDateTime;
    }

}
