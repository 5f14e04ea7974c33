/*
 * Holds the user's playlists as one JSON string read from Json. On request it parses that string
 * into a PackedPlaylist, using a Gson that reads Date fields through
 * RestAPIConfig.DATE_DESERIALIZER.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.text.TextUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.milador.lib.model.api.RestAPIConfig;
import java.util.Date;

/**
 * The user's playlists as the server keeps them: one JSON text in the format of PackedPlaylist.
 */
public class PlaylistJson {
    @SerializedName("Json")
    private String json;

    public PlaylistJson() {
    }

    public String getJson() {
        return json;
    }

    /**
     * The playlists the JSON text holds, or null when it is empty or cannot be read.
     */
    public PackedPlaylist parseToPackedPlaylist() {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // A new Gson is built on every call, with the date adapter registered so Date fields
            // in the text are read the same way as in API replies.
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, RestAPIConfig.DATE_DESERIALIZER).create();
            return gson.fromJson(json, PackedPlaylist.class);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
