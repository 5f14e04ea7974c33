/*
 * Holds one pending playlist change as a plain mutable value: which playlist it targets, what kind
 * of change it is, an optional new name, and the product ids the change applies to. Nothing is
 * checked, so any field may be null.
 */
package com.milador.musicplayalong.manager;

import java.util.List;

public class PlaylistAction {
    /**
     * These values are meant for mAction, but the class never compares against them, so callers
     * decide which fields each kind of action needs.
     */
    public static final String ACTION_ADD_SONGS_TO_PLAY_LIST = "action_add_songs_to_play_list";
    public static final String ACTION_UPDATE_PLAY_LIST_NAME = "action_update_play_list_name";
    public static final String ACTION_DELETE_SONGS_FROM_PLAY_LIST = "action_delete_songs_from_play_list";
    public static final String ACTION_DELETE_PLAY_LIST = "action_delete_play_list";
    public static final String ACTION_ADD_PLAY_LIST = "action_add_play_list";

    private String mPlaylistId;
    private String mNewPlaylistName;
    private String mAction;
    private List<String> mActionProductIds;

    /**
     * The action string comes last here, unlike the field order. The list is stored by reference,
     * so later changes the caller makes to it show through getActionProductIds.
     */
    public PlaylistAction(String playlistId, String newPlaylistName, List<String> actionProductIds, String action) {
        this.mPlaylistId = playlistId;
        this.mNewPlaylistName = newPlaylistName;
        this.mAction = action;
        this.mActionProductIds = actionProductIds;
    }

    public String getPlaylistId() {
        return mPlaylistId;
    }

    public void setPlaylistId(String playlistId) {
        this.mPlaylistId = playlistId;
    }

    public String getNewPlaylistName() {
        return mNewPlaylistName;
    }

    public void setNewPlaylistName(String newPlaylistName) {
        this.mNewPlaylistName = newPlaylistName;
    }

    public String getAction() {
        return mAction;
    }

    public void setAction(String action) {
        this.mAction = action;
    }

    public List<String> getActionProductIds() {
        return mActionProductIds;
    }

    public void setActionProductIds(List<String> actionProductIds) {
        this.mActionProductIds = actionProductIds;
    }
}
