/*
 * Gson model of one artist, with the ID kept as text; the setters also let a caller build one by
 * hand.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

/**
 * An artist of the store's artist list.
 */
public class Artist {
    @SerializedName("ID")
    private String artistId;
    @SerializedName("Name")
    private String artistName;

    public Artist() {
    }

    public String getArtistId() {
        return artistId;
    }

    public void setArtistId(String artistId) {
        this.artistId = artistId;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

}
