/*
 * Performs one playlist change in the local ORMLite database per instance, chosen by the action
 * code given to the constructor. Callers set the playlist and, when needed, the origin list, then
 * hand the instance to a LocalDataExecutor, which calls onExecuted. onExecuted dispatches to one
 * private method per action. Playlist-level changes return a PlaylistResult built directly, while
 * product additions and removals re-read the playlist through GetPlaylistWork after success.
 * Unpinned playlists hold a pl_order sequence from BASE_ORDER, which creation, deletion, pinning
 * and reordering renumber, and successful changes store a modify time in seconds in
 * SharedPrefManager.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistResult;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Request state is set before execution and read by every branch, so one instance carries one
 * request.
 */
public class PlaylistAccessWork implements DatabaseExecutionHandler<PlaylistResult> {

    /**
     * Action codes for the constructor; onExecuted has a branch for each code except
     * ACT_UPD_PLAYLIST_STATUS, which reaches the empty PlaylistResult at the end.
     */
    public static final int ACT_ADD_PLAYLIST = 1;
    public static final int ACT_DEL_PLAYLIST = 2;
    public static final int ACT_UPD_PLAYLIST_NAME = 3;
    public static final int ACT_ADD_PRODUCT = 4;
    public static final int ACT_DEL_PRODUCT = 5;
    public static final int ACT_UPD_PLAYLIST_ORDER = 6;
    public static final int ACT_UPD_PLAYLIST_PINNED = 7;
    public static final int ACT_UPD_PLAYLIST_STATUS = 8;
    public static final int ACT_ADD_SHARED_PLAYLIST = 9;

    /**
     * First slot of both the playlist order and the product link order; it is also added when
     * computing the next free product slot, so changing it shifts both sequences.
     */
    public static final int BASE_ORDER = 0;

    // request parameters
    private Playlist playlist;

    /**
     * Products already linked to the target playlist; onAddProduct drops any new product whose id
     * matches one here. Null or empty means nothing is skipped.
     */
    private List<ProductV3> originList;

    private int action;

    private int index;

    public PlaylistAccessWork(int act) {
        action = act;
    }

    /**
     * The given object is changed in place: creation assigns its id, timestamps and status, and
     * the shared-playlist branch writes the generated id back onto it.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setOriginList(List<ProductV3> list) {
        originList = list;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * No preparation is done here; all database work happens in onExecuted.
     */
    @Override
    public void preExecute(Context ctx, LocalDataExecutor exec) throws Exception {

    }

    @Override
    public PlaylistResult onExecuted(Context ctx, OrmLiteSqliteOpenHelper helper) throws Exception {
        // The executor must pass a GartetorDBHelper, since every branch needs its DAOs; any other
        // helper fails this cast.
        GartetorDBHelper dbhelper = (GartetorDBHelper) helper;

        switch (action) {
            case ACT_ADD_PLAYLIST:
                return onCreatePlaylist(ctx, dbhelper.getPlaylistDao());

            case ACT_DEL_PLAYLIST:
                return onDeletePlaylist(ctx, dbhelper.getPlaylistDao(), dbhelper.getPlaylistProductDao());

            case ACT_UPD_PLAYLIST_NAME:
                return onUpdatePlaylistName(ctx, dbhelper.getPlaylistDao());

            // Product changes report success as a boolean; only on success is the playlist
            // reloaded with its products, otherwise the branch breaks to the empty result.
            case ACT_ADD_PRODUCT:
                if (onAddProduct(ctx, dbhelper.getPlaylistProductDao(), dbhelper.getPlaylistDao())) {
                    return finishPlaylistAccessing(ctx);
                }
                break;

            case ACT_DEL_PRODUCT:
                if (onDeleteProduct(ctx, dbhelper.getPlaylistProductDao(), dbhelper.getPlaylistDao())) {
                    return finishPlaylistAccessing(ctx);
                }
                break;

            case ACT_UPD_PLAYLIST_ORDER:
                return onUpdatePlaylistOrder(ctx, dbhelper.getPlaylistDao());

            case ACT_UPD_PLAYLIST_PINNED:
                return onPinPlaylist(ctx, dbhelper.getPlaylistDao());

            // Creates a playlist from the request object and then links its products to it.
            // onCreatePlaylist only creates when the id is empty, so a request that already has an
            // id ends with the empty result.
            case ACT_ADD_SHARED_PLAYLIST:
                PlaylistResult playlistResult = onCreatePlaylist(ctx, dbhelper.getPlaylistDao());
                if (null != playlistResult && null != playlistResult.getPlaylist() && !TextUtils.isEmpty(playlistResult.getPlaylist().getId())) {
                    // Makes sure the request playlist carries the generated id before onAddProduct
                    // uses it as plp_playlist_id.
                    playlist.setId(playlistResult.getPlaylist().getId());

                    if (onAddProduct(ctx, dbhelper.getPlaylistProductDao(), dbhelper.getPlaylistDao())) {
                        return finishPlaylistAccessing(ctx);
                    }
                }
                break;
        }

        // Reached for unhandled actions and for failed product changes; the result has no playlist
        // set.
        return new PlaylistResult();
    }

    @Override
    public void handleError(Context ctx, MusicPlayAlongAPIException error) {

    }

    /**
     * Inserts the request playlist at the head of the unpinned order and shifts the other unpinned
     * rows down by one. Example: unpinned orders 0, 1, 2 become 1, 2, 3 and the new row gets 0.
     * Pinned rows are not queried, so their order stays as stored. Returns an empty result when
     * the playlist already has an id or no row was inserted.
     */
    private PlaylistResult onCreatePlaylist(Context ctx, RuntimeExceptionDao<Playlist, String> dao) {
        PlaylistResult result = new PlaylistResult();

        // A non-empty id marks an existing playlist, so creation is skipped.
        if (null != playlist && TextUtils.isEmpty(playlist.getId()) && null != ctx && null != dao) {
            List<Playlist> created_list = new ArrayList<Playlist>();
            Playlist created_playlist;

            created_playlist = playlist;
            created_playlist.setId(UUID.randomUUID().toString());

            // Epoch seconds, shared by the create time, the modify time and the stored preference.
            long modify_datetime = System.currentTimeMillis() / 1000;
            created_playlist.setCreateDateTime(modify_datetime);
            created_playlist.setModifyDateTime(modify_datetime);
            created_playlist.setStatus(1);

            // The new playlist goes first so the loop below gives it BASE_ORDER.
            created_list.add(created_playlist);

            QueryBuilder<Playlist, String> builder = dao.queryBuilder();
            List<Playlist> list = null;

            // A query failure leaves list null, so only the new playlist is written.
            try {
                builder.where().ne("pl_pinned", Boolean.TRUE);
                builder.orderBy("pl_order", true);
                list = builder.query();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            if (null != list && !list.isEmpty()) {
                created_list.addAll(list);
            }

            int inserted = 0;
            int offset = BASE_ORDER;
            for (Playlist pl : created_list) {
                if (null != pl) {
                    pl.setOrder(offset);

                    // The new row is created; existing rows are updated with their shifted order.
                    // Only creations count toward inserted.
                    if (!dao.idExists(pl.getId())) {
                        inserted += dao.create(pl);
                    } else {
                        pl.setOrder(offset);
                        dao.update(pl);
                    }

                    offset++;
                }
            }

            // When create wrote no row, nothing is reported and the preferences stay unchanged.
            if (inserted > 0) {
                created_playlist = created_list.get(0);
                result.setPlaylist(created_playlist);
                result.setPosition(created_playlist.getOrder());

                // Counts every playlist row, pinned ones included, for the stored playlist count.
                QueryBuilder<Playlist, String> qb = dao.queryBuilder();
                qb.setCountOf(true);

                try {
                    long count = qb.countOf();
                    SharedPrefManager.shared().setPlaylistCount((int) count);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                SharedPrefManager.shared().setPlaylistModifyDateTime(modify_datetime);
            }
        }

        return result;
    }

    /**
     * Deletes the playlist row by id, closes the gap it leaves in the unpinned order and removes
     * its product links. The result position is the order read from the database before deletion.
     * Nothing changes when no row has the id.
     */
    private PlaylistResult onDeletePlaylist(Context ctx, RuntimeExceptionDao<Playlist, String> dao, RuntimeExceptionDao<PlaylistProductTable, String> pd) {
        PlaylistResult result = new PlaylistResult();

        if (null != playlist && null != ctx && null != dao) {
            Playlist p_result = dao.queryForId(playlist.getId());

            if (null != p_result) {
                int cur_order = p_result.getOrder();

                int deleted = dao.deleteById(playlist.getId());

                if (deleted > 0) {

                    result.setPlaylist(playlist);
                    result.setPosition(cur_order);

                    // A pinned playlist sits outside the unpinned sequence, so its removal needs
                    // no renumbering.
                    if (!playlist.isPinned()) {
                        QueryBuilder<Playlist, String> builder = dao.queryBuilder();
                        List<Playlist> list = null;

                        try {
                            builder.where().ne("pl_pinned", Boolean.TRUE);
                            builder.orderBy("pl_order", true);
                            list = builder.query();

                            long timestamp = System.currentTimeMillis() / 1000;
                            // Renumbering starts at the order held by the request object, and
                            // earlier rows keep theirs. Example: orders 0 to 4 with 2 deleted
                            // leave four rows, and indices 2 and 3 get orders 2 and 3.
                            int offset = playlist.getOrder();
                            int size = (null == list) ? 0 : list.size();

                            // The loop variable shadows the index field.
                            for (int index = offset; index < size; index++) {
                                Playlist p = list.get(index);

                                p.setOrder(index);
                                p.setModifyDateTime(timestamp);

                                dao.update(p);
                            }

                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }

                    int deletedLinks = 0;

                    // Removes the playlist's product links. The shared count and modify time are
                    // refreshed whether or not any link was removed.
                    DeleteBuilder<PlaylistProductTable, String> db = pd.deleteBuilder();
                    try {
                        db.where().eq("plp_playlist_id", playlist.getId());
                        deletedLinks = db.delete();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    if (deleted > 0) {
                        QueryBuilder<Playlist, String> qb = dao.queryBuilder();
                        qb.setCountOf(true);

                        try {
                            long count = qb.countOf();
                            SharedPrefManager.shared().setPlaylistCount((int) count);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        long modify_datetime = System.currentTimeMillis() / 1000;
                        SharedPrefManager.shared().setPlaylistModifyDateTime(modify_datetime);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Renames the stored playlist and returns it. Returns null rather than an empty result when
     * the request playlist or its new name is missing. Only the name is copied onto the row read
     * by id, so other fields of the request object are not written.
     */
    private PlaylistResult onUpdatePlaylistName(Context ctx, RuntimeExceptionDao<Playlist, String> dao) {
        PlaylistResult result = null;

        if (null != playlist && !TextUtils.isEmpty(playlist.getName()) && null != ctx && null != dao) {
            result = new PlaylistResult();
            long timestamp = System.currentTimeMillis() / 1000;

            Playlist p_result = dao.queryForId(playlist.getId());
            p_result.setName(playlist.getName());
            p_result.setModifyDateTime(timestamp);

            dao.update(p_result);

            // Position is set only for unpinned playlists, since pinned ones sit outside the
            // unpinned order.
            if (!p_result.isPinned()) {
                result.setPosition(p_result.getOrder());
            }

            result.setPlaylist(p_result);

            SharedPrefManager.shared().setPlaylistModifyDateTime(timestamp);
        }
        return result;
    }

    /**
     * Toggles the pinned flag of the stored playlist. Pinning also unpins the first playlist found
     * already pinned and puts it at the head of the unpinned list; unpinning puts the playlist
     * itself at the head. The unpinned list is then renumbered from BASE_ORDER and the row is
     * re-read for the result.
     */
    private PlaylistResult onPinPlaylist(Context ctx, RuntimeExceptionDao<Playlist, String> dao) {
        PlaylistResult result = null;

        if (null != playlist && null != ctx && null != dao) {
            Playlist p_result = dao.queryForId(playlist.getId());
            QueryBuilder<Playlist, String> builder = null;
            List<Playlist> list = null;
            long timestamp = System.currentTimeMillis() / 1000;

            // The flag is read from the stored row, not the request object, so the toggle follows
            // the database.
            if (!p_result.isPinned()) {
                Playlist p_cancel_pin = null;
                p_result.setPinned(true);
                // The pinned row is written with BASE_ORDER and is left out of the renumbering
                // below.
                p_result.setOrder(BASE_ORDER);

                builder = dao.queryBuilder();
                QueryBuilder<Playlist, String> subqueryBuilder = dao.queryBuilder();

                try {
                    builder.where().eq("pl_pinned", Boolean.TRUE);
                    // Read before the update below, so the newly pinned row cannot come back as
                    // the previous pin.
                    p_cancel_pin = builder.queryForFirst();

                    dao.update(p_result);


                    // Queried after the update, so the newly pinned row is already excluded from
                    // this list.
                    subqueryBuilder.where().eq("pl_pinned", Boolean.FALSE);
                    subqueryBuilder.orderBy("pl_order", true);

                    list = subqueryBuilder.query();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (null != p_cancel_pin) {
                    p_cancel_pin.setPinned(false);
                    if (null != list && !list.isEmpty()) {
                        // The unpinned row is not written yet; the renumbering loop saves it at
                        // the head with its cleared flag. Example: unpinned orders 0, 1 become 1,
                        // 2 and the previous pin takes 0.
                        list.add(BASE_ORDER, p_cancel_pin);
                    } else {
                        // With no other unpinned rows, it is written alone at BASE_ORDER.
                        p_cancel_pin.setOrder(BASE_ORDER);
                        p_cancel_pin.setModifyDateTime(timestamp);
                        dao.update(p_cancel_pin);
                    }
                }
            } else {
                // The row is written by the renumbering loop or the else branch below, not here.
                p_result.setPinned(false);

                builder = dao.queryBuilder();

                try {
                    builder.where().eq("pl_pinned", Boolean.FALSE);
                    builder.orderBy("pl_order", true);
                    list = builder.query();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (null != list && !list.isEmpty()) {
                    list.add(BASE_ORDER, p_result);
                } else {
                    p_result.setOrder(BASE_ORDER);
                    p_result.setModifyDateTime(timestamp);
                    dao.update(p_result);
                }
            }

            // Each row gets its list index as order plus the new timestamp; the head element is
            // the playlist that just left the pinned state.
            if (null != list && !list.isEmpty()) {
                int offset = BASE_ORDER;
                int size = list.size();
                Playlist _p = null;

                while (offset < size) {
                    _p = list.get(offset);

                    if (null != _p) {
                        _p.setModifyDateTime(timestamp);
                        _p.setOrder(offset);
                        dao.update(_p);
                    }
                    offset++;
                }
            }

            result = new PlaylistResult();
            // Re-reads the row so the result reflects the stored order and flag.
            p_result = dao.queryForId(playlist.getId());

            if (null != p_result) {
                result.setPosition(p_result.getOrder());
                result.setPlaylist(p_result);

                SharedPrefManager.shared().setPlaylistModifyDateTime(timestamp);
            }
        }

        return result;
    }

    /**
     * Moves the target playlist within the unpinned list to the index held in the request object's
     * order, then renumbers all unpinned rows from 0. Example: A0 B1 C2 D3 with C requested at 0
     * give C0 A1 B2 D3. Returns null when the target is not among the unpinned rows.
     */
    private PlaylistResult onUpdatePlaylistOrder(Context ctx, RuntimeExceptionDao<Playlist, String> dao) {
        PlaylistResult result = null;

        if (null != playlist && null != ctx && null != dao) {
            long timestamp = System.currentTimeMillis() / 1000;
            QueryBuilder<Playlist, String> builder = dao.queryBuilder();

            List<Playlist> list = null;
            try {
                builder.where().ne("pl_pinned", Boolean.TRUE);
                builder.orderBy("pl_order", true);
                list = builder.query();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            ArrayList<Playlist> list_without_target = new ArrayList<Playlist>();
            Playlist target = null;

            // The stored target row is kept, so only its order and modify time change, not other
            // fields of the request object.
            for (Playlist pl : list) {
                if (!TextUtils.equals(playlist.getId(), pl.getId())) {
                    list_without_target.add(pl);
                } else {
                    target = pl;
                }
            }

            if (null != target) {
                // The requested order must lie between 0 and the number of other unpinned rows, or
                // ArrayList.add throws.
                list_without_target.add(playlist.getOrder(), target);

                int offset = 0;
                int size = list_without_target.size();

                while (offset < size) {
                    target = list_without_target.get(offset);
                    target.setOrder(offset);
                    target.setModifyDateTime(timestamp);

                    dao.update(target);
                    offset++;
                }

                Playlist p_result = dao.queryForId(playlist.getId());

                result = new PlaylistResult();

                if (null != p_result) {
                    result.setPosition(p_result.getOrder());
                    result.setPlaylist(p_result);

                    SharedPrefManager.shared().setPlaylistModifyDateTime(timestamp);
                }
            }
        }

        return result;
    }

    /**
     * Appends the request playlist's products as link rows after its current last link. Package
     * products are replaced by their single products sorted by title, and products matching
     * originList are dropped. Returns true only if at least one link was created and the playlist
     * row's modify time was updated.
     */
    private boolean onAddProduct(Context ctx, RuntimeExceptionDao<PlaylistProductTable, String> dao, RuntimeExceptionDao<Playlist, String> playlistDao) {
        int inserted = 0;

        if (null != playlist && null != playlist.getList() && !playlist.getList().isEmpty() && null != ctx && null != dao) {
            QueryBuilder<PlaylistProductTable, String> qb = dao.queryBuilder();
            List<PlaylistProductTable> results = null;

            try {
                qb.where().eq("plp_playlist_id", playlist.getId());
                // Descending order puts the highest plp_order first.
                qb.orderBy("plp_order", false);
                results = qb.query();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            int max_seq = BASE_ORDER;
            if (null != results && !results.isEmpty()) {
                // Next free slot is one past the highest order, e.g. highest 4 gives 5; a playlist
                // with no links starts at BASE_ORDER.
                max_seq = results.get(0).getOrder();
                max_seq = max_seq + BASE_ORDER + 1;
            }

            List<ProductV3> list = playlist.getList();
            ArrayList<ProductV3> newList = new ArrayList<ProductV3>();

            // Product lookups go through the helper fetched from the context, not the one passed
            // to onExecuted.
            RuntimeExceptionDao<ProductV3, String> productDao = GartetorDBHelper.getDatabaseHelper(ctx).getProductDao();


            for (ProductV3 product : list) {
                if (null != product && !TextUtils.isEmpty(product.getProductId())) {
                    if (isPackaged(product.getProductId(), productDao)) {
                        ProductV3 package_product = productDao.queryForId(product.getProductId());

                        ArrayList<String> ids = new ArrayList<String>();
                        ids.addAll(package_product.getSingleIdsList());

                        QueryBuilder<ProductV3, String> singlesBuilder = productDao.queryBuilder();
                        List<ProductV3> singles = null;

                        try {
                            // Only id and title are loaded, which is all the sorting and link rows
                            // below need.
                            singlesBuilder.selectColumns("prod_id").selectColumns("prod_title").where().in("prod_id", ids);
                            singlesBuilder.orderBy("prod_title", true);
                            singles = singlesBuilder.query();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        newList.addAll(singles);
                    } else {
                        newList.add(product);
                    }
                }
            }

            // Skip products that are already in the origin list
            if (null != originList && originList.size() > 0) {
                for (ProductV3 prod : originList) {
                    String prodId = prod.getProductId();
                    ArrayList<ProductV3> productTmp = new ArrayList<ProductV3>();

                    for (ProductV3 newProd : newList) {
                        // Matching is by product id, so an expanded package is filtered single by
                        // single, not as a whole.
                        if (newProd.getProductId().equals(prodId)) {
                            productTmp.add(newProd);
                        }
                    }

                    newList.removeAll(productTmp);
                }
            }

            // Each link gets a fresh item id and consecutive orders, e.g. three products after a
            // highest order of 4 take 5, 6 and 7.
            for (ProductV3 product : newList) {
                PlaylistProductTable plp = new PlaylistProductTable();
                plp.setPlaylistId(playlist.getId());
                plp.setProductId(product.getProductId());
                plp.setOrder(max_seq);
                plp.setItemId(UUID.randomUUID().toString());

                int i = dao.create(plp);
                inserted = inserted + i;

                max_seq++;
            }

            if (inserted > 0) {
                // PlaylistStatusWork runs synchronously here; its failure is printed and does not
                // stop the timestamp update.
                LocalDataExecutor executor = ExecutorUtils.dataExecutor(ctx.getApplicationContext());

                try {
                    executor.setExecutionHandler(new PlaylistStatusWork(playlist.getId())).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                long timestamp = System.currentTimeMillis() / 1000;
                UpdateBuilder<Playlist, String> playlist_builder = playlistDao.updateBuilder();

                try {
                    playlist_builder.updateColumnValue("pl_modify_datetime", timestamp);
                    playlist_builder.where().idEq(playlist.getId());

                    // Returns true only when the playlist row itself was updated.
                    int updCount = playlist_builder.update();
                    if (updCount > 0) {
                        SharedPrefManager.shared().setPlaylistModifyDateTime(timestamp);
                        return true;
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Removes every link between the playlist and the first product in its list, then renumbers
     * the remaining links from BASE_ORDER. Returns true when links were deleted and the playlist
     * row's modify time was updated.
     */
    private boolean onDeleteProduct(Context ctx, RuntimeExceptionDao<PlaylistProductTable, String> dao, RuntimeExceptionDao<Playlist, String> playlistDao) {
        if (null != playlist && null != playlist.getList() && !playlist.getList().isEmpty() && null != ctx && null != dao) {
            int deleted = 0;
            long timestamp = System.currentTimeMillis() / 1000;

            int productIndex = index;

            // Only the first product of the request list is removed; further entries are ignored.
            String productId = playlist.getList().get(0).getProductId();

            DeleteBuilder<PlaylistProductTable, String> db = dao.deleteBuilder();
            try {
                // Matching by product id removes every link to that product in this playlist,
                // duplicates included.
                db.where().eq("plp_playlist_id", playlist.getId()).and().eq("plp_product_id", productId);
                deleted = db.delete();

                if (deleted > 0) {
                    QueryBuilder<PlaylistProductTable, String> qb = dao.queryBuilder();
                    qb.where().eq("plp_playlist_id", playlist.getId());
                    qb.orderBy("plp_order", true);

                    List<PlaylistProductTable> results = qb.query();


                    if (null != results && !results.isEmpty()) {
                        int offset = BASE_ORDER;
                        int size = results.size();
                        PlaylistProductTable p = null;

                        // Example: remaining orders 0, 2, 3 become 0, 1, 2.
                        while (offset < size) {
                            p = results.get(offset);
                            p.setOrder(offset);

                            dao.update(p);
                            offset++;
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            if (deleted > 0) {
                LocalDataExecutor executor = ExecutorUtils.dataExecutor(ctx.getApplicationContext());
                try {
                    executor.setExecutionHandler(new PlaylistStatusWork(playlist.getId())).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                UpdateBuilder<Playlist, String> playlist_builder = playlistDao.updateBuilder();
                try {
                    playlist_builder.updateColumnValue("pl_modify_datetime", timestamp);
                    playlist_builder.where().eq("pl_id", playlist.getId());

                    int updCount = playlist_builder.update();
                    if (updCount > 0) {
                        SharedPrefManager.shared().setPlaylistModifyDateTime(timestamp);
                        return true;
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Reached when the playlist row was not updated; the preference timestamp is still
                // stored, but false is returned.
                SharedPrefManager.shared().setPlaylistModifyDateTime(timestamp);
            }
        }
        return false;
    }

    /**
     * Reloads the playlist by id through a nested GetPlaylistWork run and wraps it with its order
     * as position; on failure the result has no playlist.
     */
    private PlaylistResult finishPlaylistAccessing(Context ctx) {
        LocalDataExecutor executor = ExecutorUtils.dataExecutor(ctx);

        executor.setExecutionHandler(new GetPlaylistWork(playlist.getId()));

        Playlist p_result = null;
        try {
            // Any failure, including a result that is not a Playlist, is printed and leaves
            // p_result null.
            p_result = (Playlist) executor.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        PlaylistResult result = new PlaylistResult();

        if (null != p_result) {
            result.setPosition(p_result.getOrder());
            result.setPlaylist(p_result);
        }

        return result;
    }

    /**
     * Reads only the id and type of the product; a missing product or a query error counts as not
     * packaged, so the product is linked as is.
     */
    private boolean isPackaged(String id, RuntimeExceptionDao<ProductV3, String> dao) {
        QueryBuilder<ProductV3, String> builder = dao.queryBuilder();

        boolean packaged = false;
        try {
            builder.selectColumns("prod_id", "prod_type").where().eq("prod_id", id);
            ProductV3 result = builder.queryForFirst();

            if (null != result) {
                packaged = result.isPackage();
            }
        } catch (SQLException e) {
            packaged = false;
            e.printStackTrace();
        }
        return packaged;
    }
}
