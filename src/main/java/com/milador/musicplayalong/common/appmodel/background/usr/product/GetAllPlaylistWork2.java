/*
 * Loads all playlists from the local database, placing the first pinned playlist ahead of the
 * unpinned ones, and fills in each playlist's product count. onExecuted ignores the helper passed
 * in, fetches the app's own database helper and delegates to onGetAllPlaylist.
 */
package com.milador.musicplayalong.common.appmodel.background.usr.product;

import android.content.Context;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistProductTable;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GetAllPlaylistWork2 implements DatabaseExecutionHandler<List<Playlist>> {
    @Override
    public void preExecute(Context context, LocalDataExecutor localDataExecutor) throws Exception {

    }

    @Override
    public List<Playlist> onExecuted(Context context, OrmLiteSqliteOpenHelper ormLiteSqliteOpenHelper) throws Exception {

        GartetorDBHelper helper = GartetorDBHelper.getDatabaseHelper(context);

        return onGetAllPlaylist(context, helper);
    }

    private List<Playlist> onGetAllPlaylist(Context context, GartetorDBHelper helper) throws Exception {
        List<Playlist> putList = new ArrayList<Playlist>();
        RuntimeExceptionDao<Playlist, String> playlistDao = helper.getPlaylistDao();

        List<Playlist> searchList = playlistDao.queryForEq("pl_pinned", true);

        // Only the first pinned playlist is kept, so any further pinned rows are left out of the
        // result.
        if (searchList != null && !searchList.isEmpty()) {
            putList.add(searchList.get(0));
        }

        QueryBuilder<Playlist, String> playlistQueryBuilder = playlistDao.queryBuilder();
        try {
            // Unpinned playlists follow in ascending pl_order. If this query throws SQLException,
            // the trace is printed and the list holds only the pinned entry, if there is one.
            playlistQueryBuilder.where().ne("pl_pinned", true);
            playlistQueryBuilder.orderBy("pl_order", true);

            searchList = playlistQueryBuilder.query();
            if (searchList != null && !searchList.isEmpty()) {
                putList.addAll(searchList);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        int count = 0;
        if (!putList.isEmpty()) {
            QueryBuilder<PlaylistProductTable, String> queryBuilder = helper.getPlaylistProductDao().queryBuilder();
            for (Playlist pl : putList) {
                // One builder is reused for every playlist, so reset clears the previous where
                // clause and count flag before the next count query. For example, a playlist with
                // three plp_playlist_id rows gets a productsCount of 3.
                queryBuilder.reset();
                queryBuilder.where().eq("plp_playlist_id", pl.getId());
                queryBuilder.setCountOf(true);
                count = (int) queryBuilder.countOf();

                pl.setProductsCount(count);
            }
        }


        return putList;
    }

    @Override
    public void handleError(Context context, MusicPlayAlongAPIException e) {

    }

}
