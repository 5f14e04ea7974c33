/*
 * Gson reads a received share into this object; its JSON keys are the ones SharingPlaylistPack
 * writes, so a pack sent by one user reads back here.
 */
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

    public List<Playlist> getPlaylists() {
        return playlists;
    }

}
