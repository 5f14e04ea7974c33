/*
 * Pairs a playlist with an int position in a list. Both fields are plain and set through setters,
 * and position is 0 until set.
 */
package com.milador.musicplayalong.common.appmodel.entity3;


/**
 * A playlist written by a playlist work and its position in the list.
 */
public class PlaylistResult {
    private Playlist playlist;
    private int position;

    public PlaylistResult() {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

}
