/*
 * Gson fills this read-only object from the server's reply when a playlist is shared, taking the
 * share id, title and link from the ID, Title and Link keys.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

/**
 * The link the server made for a shared playlist.
 */
public class SharedPlaylistLink {
    @SerializedName("ID")
    private String sharedId;
    @SerializedName("Title")
    private String title;
    @SerializedName("Link")
    private String link;

    public SharedPlaylistLink() {
    }

    public String getSharedId() {
        return sharedId;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

}
