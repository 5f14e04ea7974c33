/*
 * Deletes rows from the shared playlist product table that match a shared ID, a playlist ID or
 * both, and returns how many rows were removed. All the work is in onExecuted, which builds an
 * ORMLite delete whose where clause uses whichever IDs are non-empty.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.SharedPlaylistProductTable;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

public class DelSharedPlaylistProductWork implements
        DatabaseExecutionHandler<Integer> {
    /**
     * @param sharedId  快照ID
     * @param playlistId  播单ID
     */
    public DelSharedPlaylistProductWork(String playlistId, String sharedId) {
        super();
        // The first constructor argument is the playlist ID and the second is the shared ID.
        this.playlistId = playlistId;
        this.sharedId = sharedId;
       
    }

    @Override
    public void handleError(Context context, MusicPlayAlongAPIException ex) {
    
    }

    @Override
    public Integer onExecuted(Context c,
            OrmLiteSqliteOpenHelper dbHelper) throws Exception {
        // The helper must be a GartetorDBHelper, or this cast throws ClassCastException.
        GartetorDBHelper helper = (GartetorDBHelper) dbHelper;

        
        RuntimeExceptionDao<SharedPlaylistProductTable, Integer> DAO = helper
                .getRuntimeExceptionDao(SharedPlaylistProductTable.class);

        // 构造 delete查询
        DeleteBuilder<SharedPlaylistProductTable, Integer> deleteBuilder = DAO
                .deleteBuilder();
        Where<SharedPlaylistProductTable, Integer> where = deleteBuilder.where();

        // Each condition is added only for a non-empty ID. A SQLException while adding it is
        // printed and that condition is left out.
        if (!TextUtils.isEmpty(sharedId)) {
            try {
                where.eq("splp_shared_id",
                        sharedId);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(playlistId)) {
            try {
                // and() is needed only when the shared ID condition is already present. With both
                // IDs set the clause is splp_shared_id = ? AND splp_playlist_id = ?; with only a
                // playlist ID it is the playlist condition alone.
                if (!TextUtils.isEmpty(sharedId)) {
                    where.and();
                }
                where.eq("splp_playlist_id",
                        playlistId);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        deleteBuilder.setWhere(where);
        // Stays 0 if the delete throws SQLException, so the caller cannot tell a failed delete
        // from one that matched nothing.
        int deletedRows = 0;
        try {
            deletedRows = deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return deletedRows;
    }

    @Override
    public void preExecute(Context context, LocalDataExecutor executor)
            throws Exception {
    }

    private String playlistId;
    private String sharedId;

}
