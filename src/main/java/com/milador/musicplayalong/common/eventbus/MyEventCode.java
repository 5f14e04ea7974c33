package com.milador.musicplayalong.common.eventbus;

/**
 * Integer event codes. Each value must stay distinct so receivers can tell the events apart.
 */
public class MyEventCode {

    /**
     * add songs to local playlist.- from product
     */
    public static final int ADD_SONGS_TO_PLAYLIST = 1;
    /**
     * upload playlist success
     */
    public static final int UPLOAD_PLAYLIST_SUCCESS = 2;
    /**
     * upload playlist fail
     */
    public static final int UPLOAD_PLAYLIST_FAIL = 3;
    /**
     * update local playlist success
     */
    public static final int UPDATE_LOCAL_PLAYLIST_SUCCESS = 4;
}
