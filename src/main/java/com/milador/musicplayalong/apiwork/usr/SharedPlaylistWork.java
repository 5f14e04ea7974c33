/*
 * Handles the response of a request that returns a list of shared-playlist packages. preExecute
 * tells the executor which generic type to deserialize into. onExecuted then parses each package's
 * JSON content string into playlists stamped with the sharer's details, and caches each playlist's
 * product rows in the local database under the share id. The same PackedSharePlaylist objects are
 * returned with their parsed playlists attached. parseToPlaylist must run before
 * cachePlaylistProduct, because the delete step reads the share id that parsing copies onto each
 * playlist.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.PackedSharePlaylist;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.SharedPlaylist;
import com.milador.musicplayalong.common.appmodel.entity3.SharedPlaylistProductTable;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;

/**
 * Generic arguments are the executor type, the envelope Gson deserializes the response into, and
 * the value onExecuted returns.
 */
public class SharedPlaylistWork implements ModelExecutionHandler<MiladorAPIExecutor,
        PackedData<List<PackedSharePlaylist>>, List<PackedSharePlaylist>> {
    @Override
    public void preExecute(Context context, MiladorAPIExecutor miladorAPIExecutor) throws Exception {
        // The anonymous TypeToken subclass keeps the full generic type at runtime; passing
        // PackedData.class alone would lose the list element type, and Gson would fill the data
        // with untyped maps.
        miladorAPIExecutor.setEntityType(new TypeToken<PackedData<List<PackedSharePlaylist>>>() {
        }.getType());
    }

    @Override
    public List<PackedSharePlaylist> onExecuted(Context context,
                                                PackedData<List<PackedSharePlaylist>> packedData) throws Exception {
        // A null envelope and an empty or missing list both yield null rather than an empty list,
        // so callers must null-check the result.
        if (packedData == null) {
            return null;
        }

        List<PackedSharePlaylist> data = packedData.getData();

        if (data == null || data.isEmpty()) {
            return null;
        } else {
            Gson gson = new GsonBuilder().create();
            GartetorDBHelper gartetorDBHelper = GartetorDBHelper.getDatabaseHelper(context.getApplicationContext());

            for (PackedSharePlaylist packedSharePlaylist : data) {
                List<Playlist> playlists = parseToPlaylist(packedSharePlaylist, gson);
                // This is set even when parsing returned null, so a package with empty content
                // ends up with a null playlist list rather than an old one.
                packedSharePlaylist.setPlaylists(playlists);

                if (playlists == null) {
                    continue;
                }

                // Playlists without product rows are skipped, so any rows already cached for this
                // share id are left untouched by them.
                for (Playlist playlist : playlists) {
                    List<PlaylistProductTable> playlistProducts = playlist.getPlaylistProducts();
                    if (playlistProducts == null || playlistProducts.isEmpty()) {
                        continue;
                    }

                    cachePlaylistProduct(gartetorDBHelper, packedSharePlaylist.getSharedId(), playlist);
                }
            }

            return data;
        }
    }

    /**
     * Returns null for a null package or empty content. Otherwise it deserializes the content as a
     * SharedPlaylist and copies the five sharer fields onto every non-null playlist. Malformed
     * JSON makes Gson throw, and that exception propagates out of onExecuted.
     */
    List<Playlist> parseToPlaylist(PackedSharePlaylist packedSharePlaylist, Gson gson) {
        if (packedSharePlaylist == null || TextUtils.isEmpty(packedSharePlaylist.getContent())) {
            return null;
        } else {
            String playlistsJson = packedSharePlaylist.getContent();
            SharedPlaylist sharedPlaylist = gson.fromJson(playlistsJson, SharedPlaylist.class);
            List<Playlist> result = sharedPlaylist.getPlaylists();

            if (result != null) {
                for (Playlist playlist : result) {
                    if (playlist == null) {
                        continue;
                    }

                    playlist.setSharedId(packedSharePlaylist.getSharedId());
                    playlist.setSharedDateTime(packedSharePlaylist.getSharedDateTime());
                    playlist.setSharedByUserId(packedSharePlaylist.getSharedByUserId());
                    playlist.setSharedByUserName(packedSharePlaylist.getSharedByUserName());
                    playlist.setSharedByUserAvatar(packedSharePlaylist.getSharedByUserAvatar());
                }
            }

            return result;
        }
    }

    /**
     * Replaces the cached product rows for one share. It first deletes every
     * SharedPlaylistProductTable row whose splp_shared_id equals the playlist's share id, then
     * inserts one row per non-null product under the given sharedId. For example, a playlist with
     * products A (order 1) and B (order 2) leaves rows for A and B under that share id.
     */
    void cachePlaylistProduct(GartetorDBHelper gartetorDBHelper, String sharedId,
                              Playlist playlist) {
        if (playlist == null) {
            return;
        }

        List<PlaylistProductTable> playlistProducts = playlist.getPlaylistProducts();
        RuntimeExceptionDao<SharedPlaylistProductTable, String> sharedProductDataSource = gartetorDBHelper
                .getRuntimeExceptionDao(SharedPlaylistProductTable.class);

        DeleteBuilder<SharedPlaylistProductTable, String> deleteBuilder = sharedProductDataSource
                .deleteBuilder();
        try {
            deleteBuilder.where().eq("splp_shared_id",
                    (playlist.getSharedId()));
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The delete has already run, so a null product list still clears the share's rows.
        if (playlistProducts == null) {
            return;
        }

        for (PlaylistProductTable playlistProduct : playlistProducts) {
            if (playlistProduct == null) {
                continue;
            }

            SharedPlaylistProductTable table = new SharedPlaylistProductTable();
            table.setSharedId(sharedId);
            table.setPlaylistId(playlistProduct.getPlaylistId());
            table.setProductId(playlistProduct.getProductId());
            table.setOrder(playlistProduct.getOrder());
            // RuntimeExceptionDao rethrows an SQL failure as an unchecked exception, which stops
            // the loop partway through the products.
            sharedProductDataSource.create(table);
        }
    }

    /**
     * Errors for this request are ignored.
     */
    @Override
    public void handleError(Context context, MusicPlayAlongAPIException e) {

    }
}
