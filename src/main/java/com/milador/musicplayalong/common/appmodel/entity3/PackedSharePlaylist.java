/*
 * Describes one share received by the user, read by Gson from the server's keys, with the shared
 * playlists still held as JSON text in content. The playlists field is transient, so Gson leaves
 * it null. It is filled only through setPlaylists, and getPlaylists returns null until then.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * A playlist shared with the user: who shared it and when, and the shared playlists as the JSON content that SharedPlaylistWork parses.
 */
public class PackedSharePlaylist {
    @SerializedName("ID")
    private String sharedId;
    @SerializedName("Content")
    private String content;
    @SerializedName("ShareDate")
    private String sharedDateTime;
    @SerializedName("MemberID")
    private String sharedByUserId;
    @SerializedName("NickName")
    private String sharedByUserName;
    @SerializedName("Avatar")
    private String sharedByUserAvatar;
    /**
     * Holds the parsed form of content, but this class does not keep the two in step.
     */
    private transient List<Playlist> playlists;

    public PackedSharePlaylist() {
    }

    public String getSharedId() {
        return sharedId;
    }

    public String getContent() {
        return content;
    }

    public String getSharedDateTime() {
        return sharedDateTime;
    }

    public String getSharedByUserId() {
        return sharedByUserId;
    }

    public String getSharedByUserName() {
        return sharedByUserName;
    }

    public String getSharedByUserAvatar() {
        return sharedByUserAvatar;
    }

    public List<Playlist> getPlaylists() {
        return playlists;
    }

    public void setPlaylists(List<Playlist> playlists) {
        this.playlists = playlists;
    }

}
