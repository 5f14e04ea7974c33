/*
 * Returns the local playlists, either all of them or those matching a search keyword, optionally
 * expanded to full playlist data. onExecuted runs the keyword search when searchKeyword is
 * non-empty and the full listing otherwise. Full data comes from a separate GetPlaylistWork run
 * through a new local data executor for each playlist ID, so one call makes one nested execution
 * per playlist. The listing skips this expansion when simplePlaylists is true; the search always
 * expands.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GetAllPlaylistsWork implements
        DatabaseExecutionHandler<List<Playlist>> {

    /**
     * Defaults to false. Unless set to true, the listing replaces each summary playlist with its
     * full data.
     */
    public void setSimplePlaylists(boolean simplePlaylists) {
        this.simplePlaylists = simplePlaylists;
    }

    public void setSearchKeyword(String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }

    @Override
    public void handleError(Context c, MusicPlayAlongAPIException ex) {
    }

    @Override
    public void preExecute(Context c, LocalDataExecutor executor)
            throws Exception {
    }

    @Override
    public List<Playlist> onExecuted(final Context c,
            final OrmLiteSqliteOpenHelper dbHelper) throws Exception {
        List<Playlist> result = null;

        if (!TextUtils.isEmpty(searchKeyword)) {
            // 根据关键词 去搜索 播单
            result = onGetPlaylistByKeyword(c, (GartetorDBHelper) dbHelper);
        } else {
            // fetch all playlists
            result = onGetAllPlaylist(c, (GartetorDBHelper) dbHelper);
        }

        return result;
    }

    /**
     * 搜索数据库里的播单
     */
    private List<Playlist> onGetPlaylistByKeyword(final Context c,
            final GartetorDBHelper dbHelper) throws Exception {

        // A playlist matches when its name contains the keyword or any product in it has a title
        // containing the keyword. The UNION and DISTINCT yield each playlist ID once, and results
        // follow pl_order.
        StringBuilder builder = new StringBuilder();
        builder.append("select ");
        builder.append("pl_id");
        builder.append(" from ");
        builder.append("play_list");
        builder.append(" inner join ");
        builder.append("(select DISTINCT s1.plist_id from ");
        builder.append("(select ");
        builder.append("play_list_product");
        builder.append(".");
        builder.append("plp_playlist_id");
        builder.append(" as plist_id");
        builder.append(" from ");
        builder.append("product");
        builder.append(" inner join ");
        builder.append("play_list_product");
        builder.append(" on ");
        builder.append("product");
        builder.append(".");
        builder.append("prod_id");
        builder.append(" = ");
        builder.append("play_list_product");
        builder.append(".");
        builder.append("plp_product_id");
        builder.append(" and ");
        builder.append("product");
        builder.append(".");
        builder.append("prod_title");
        builder.append(" LIKE ? ");
        builder.append(" UNION ");
        builder.append("select ");
        builder.append("play_list");
        builder.append(".");
        builder.append("pl_id");
        builder.append(" as plist_id from ");
        builder.append("play_list");
        builder.append(" where ");
        builder.append("play_list");
        builder.append(".");
        builder.append("pl_name");
        builder.append(" LIKE ?");
        builder.append(") as s1) as s2 ");
        builder.append(" on ");
        builder.append("play_list");
        builder.append(".");
        builder.append("pl_id");
        builder.append(" = s2.plist_id ");
        builder.append(" order by ");
        builder.append("play_list");
        builder.append(".");
        builder.append("pl_order");

        // Both ? placeholders get this pattern. For the keyword rock, both title and name are
        // tested with LIKE %rock%.
        String pattern = "%" + searchKeyword + "%";

        SQLiteDatabase database = dbHelper.getReadableDatabase();

        List<Playlist> playlists = new ArrayList<Playlist>();

        String playlistId = null;

        // Nothing is queried when the database is read-only or closed, and an empty list is
        // returned.
        if (!database.isReadOnly() && database.isOpen()) {

            Cursor c2 = database.rawQuery(builder.toString(),
                    new String[] { pattern, pattern });

            if (c2 != null) {
                if (c2.moveToFirst()) {
                    // Loops over the rows until the exit test after each row finds the last row or
                    // moveToNext fails.
                    do {
                        // 播单ID
                        playlistId = c2.getString(c2
                                .getColumnIndexOrThrow("pl_id"));

                        if (!TextUtils.isEmpty(playlistId)) {
                            // get playlist
                            LocalDataExecutor executor = ExecutorUtils
                                    .dataExecutor(c);

                            GetPlaylistWork work = new GetPlaylistWork(
                                    playlistId);
                            executor.setExecutionHandler(work);
                            // The result is added as returned, so a playlist that GetPlaylistWork
                            // cannot load appears as null in the list.
                            Playlist playlist = (Playlist) executor.execute();

                            playlists.add(playlist);

                        }
                        // 指针移至下一项
                        if (c2.isLast() || !c2.moveToNext()) {
                            break;
                        }
                    } while (true);
                }
                c2.close();
            }
        }
        return playlists;
    }

    /**
     * 获取全部播单，置顶播单排在最前，其余按顺序排列
     */

    private List<Playlist> onGetAllPlaylist(final Context c,
            final GartetorDBHelper dbHelper) throws Exception {
        List<Playlist> playlists = new ArrayList<Playlist>();

        final RuntimeExceptionDao<Playlist, String> DAO = dbHelper
                .getPlaylistDao();

        // Only the first pinned playlist is kept. Any other pinned playlists are left out of this
        // list and of the non-pinned query below.
        List<Playlist> pinedPlaylists = DAO.queryForEq("pl_pinned",
                true);
        if (pinedPlaylists != null && !pinedPlaylists.isEmpty()) {
            playlists.add(pinedPlaylists.get(0));
        }

        QueryBuilder<Playlist, String> qb = DAO.queryBuilder();

        try {

            // Non-pinned playlists follow in ascending pl_order. If this query throws
            // SQLException, the list holds at most the pinned playlist.
            qb.where().ne("pl_pinned", true);
            qb.orderBy("pl_order", true);
            List<Playlist> nonPinnedPlaylists = qb.query();

            if (nonPinnedPlaylists != null && !nonPinnedPlaylists.isEmpty()) {
                playlists.addAll(nonPinnedPlaylists);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        // replace members with playlist full data
        if (!playlists.isEmpty() && !simplePlaylists) {
            // Full data is loaded only when simplePlaylists is false, so setSimplePlaylist below
            // always receives false.
            ArrayList<Playlist> fullPlaylists = new ArrayList<Playlist>();
            for (Playlist o : playlists) {
                LocalDataExecutor executor = ExecutorUtils.dataExecutor(c);
                GetPlaylistWork work = new GetPlaylistWork(o.getId());
                work.setSimplePlaylist(simplePlaylists);
                executor.setExecutionHandler(work);
                Playlist fullPlaylist = (Playlist) executor.execute();

                // A playlist whose full data cannot be loaded keeps its summary entry.
                if (fullPlaylist != null)
                    fullPlaylists.add(fullPlaylist);
            }

            if (fullPlaylists != null && !fullPlaylists.isEmpty()) {
                Playlist playlist;
                for (int i = 0, size = fullPlaylists.size(); i < size; i++) {
                    playlist = fullPlaylists.get(i);

                    int _size = playlists.size();
                    // Each full playlist replaces the entry with the same ID at the same index, so
                    // the pinned-first order is kept. For example, [P, A, B] with no full data for
                    // A becomes [full P, A, full B].
                    for (int j = 0; j < _size; j++) {
                        if (TextUtils.equals(playlist.getId(), playlists.get(j)
                                .getId())) {
                            playlists.remove(j);
                            playlists.add(j, playlist);
                            break;
                        }
                    }
                }
            }

        }

        return playlists;
    }

    private boolean simplePlaylists;
    private String searchKeyword;
}
