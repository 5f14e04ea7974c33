/*
 * Fetches one shared playlist by its share id and caches its product rows locally. preExecute sets
 * the response type and, when an id was given, sends it as the ID parameter. onExecuted stamps
 * that same id onto every playlist and replaces the cached SharedPlaylistProductTable rows for it.
 * The sharedId field set at construction is the only state both steps share; with the no-argument
 * constructor no ID is sent and the stored id stays null.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.SharedPlaylist;
import com.milador.musicplayalong.common.appmodel.entity3.SharedPlaylistProductTable;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class SharedPlaylistWork2 implements ModelExecutionHandler<MiladorAPIExecutor,
        PackedData<SharedPlaylist>, SharedPlaylist> {

    private String sharedId;

    public SharedPlaylistWork2(String sharedId) {
        this.sharedId = sharedId;
    }

    public SharedPlaylistWork2() {
    }

    @Override
    public void preExecute(Context context, MiladorAPIExecutor miladorAPIExecutor) throws Exception {
        miladorAPIExecutor.setEntityType(new TypeToken<PackedData<SharedPlaylist>>() {
        }.getType());
        // A null or empty id sends no JSON parameters at all.
        if (!TextUtils.isEmpty(sharedId)) {
            Map<String, Object> params = new Hashtable<String, Object>();
            params.put("ID", sharedId);
            miladorAPIExecutor.setJsonParameters(params);
        }
    }

    @Override
    public SharedPlaylist onExecuted(Context context,
                                     PackedData<SharedPlaylist> packedData) throws Exception {
        // Unlike the list variant, an envelope that reports failure is also treated as no result.
        if (packedData == null || !packedData.isSuccessful()) {
            return null;
        }
        SharedPlaylist sharedPlaylist = packedData.getData();
        List<Playlist> playlists = sharedPlaylist.getPlaylists();
        if (playlists != null && !playlists.isEmpty()) {
            GartetorDBHelper gartetorDBHelper = GartetorDBHelper.getDatabaseHelper(context);
            final String sharedId = this.sharedId;

            for (Playlist playlist : playlists) {
                if (playlist == null) {
                    continue;
                }
                // The id is set before the product check, so every non-null playlist carries it,
                // not only the cached ones; cachePlaylistProduct's delete reads it back.
                playlist.setSharedId(sharedId);
                List<PlaylistProductTable> playlistProducts = playlist.getPlaylistProducts();
                if (playlistProducts == null || playlistProducts.isEmpty()) {
                    continue;
                }
                cachePlaylistProduct(gartetorDBHelper, this.sharedId, playlist);
            }
        }
        // Returns the same SharedPlaylist whose playlists were just modified in place.
        return packedData.getData();
    }

    /**
     * Deletes all rows matching the playlist's share id, then inserts one row per non-null
     * product. Here both the delete key and the insert key come from this.sharedId, so they match.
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
