package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * The playlists of a share, as the sharing user packed them (see SharingPlaylistPack).
 */
public class SharedPlaylist {
    @SerializedName("modify_datetime")
    private long modifiedDateTime;
    @SerializedName("playlist")
    private List<Playlist> playlists;

    public SharedPlaylist() {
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
