/*
 * Loads one playlist by id together with its products in playlist order. When some of those
 * products are not yet in the local product table, it waits for a background product-detail sync.
 * checkingProductDetailExist splits the playlist's product ids into those present and those
 * missing. If ids are missing and a sync manager exists, a listener is registered, a sync for the
 * missing ids is started unless one is already running, and the product table is rechecked on each
 * notification or every second. The result is built from the ids present at the end, so products
 * still missing are left out.
 */
package com.milador.musicplayalong.common.appmodel.background.usr.product;

import android.content.Context;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.UsrProductSyncManager;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class GetPlaylistProductListWork2 implements DatabaseExecutionHandler<Playlist> {

    private String playlistId;
    /**
     * Held only while waiting on the sync, then unregistered and cleared.
     */
    private PlaylistProductsSyncHandler listener;

    public GetPlaylistProductListWork2(String playlistId) {
        this.playlistId = playlistId;
    }

    @Override
    public void preExecute(Context context, LocalDataExecutor localDataExecutor) throws Exception {

    }

    @Override
    public Playlist onExecuted(Context context, OrmLiteSqliteOpenHelper ormLiteSqliteOpenHelper) throws Exception {

        GartetorDBHelper helper = GartetorDBHelper.getDatabaseHelper(context);
        // find playlist
        RuntimeExceptionDao<Playlist, String> playlistDao = helper.getPlaylistDao();

        List<Playlist> list = playlistDao.queryForEq("pl_id", playlistId);

        // An unknown playlist id yields null.
        if (list == null || list.isEmpty()) return null;
        Playlist playlist = list.get(0);

        //find PlaylistProductTable
        QueryBuilder<PlaylistProductTable, String> queryBuilder = helper.getPlaylistProductDao().queryBuilder();
        queryBuilder.where().eq("plp_playlist_id", playlist.getId());
        // Ordering by plp_order fixes the product order, and existIdList keeps that order through
        // every recheck.
        queryBuilder.orderBy("plp_order", true);
        List<PlaylistProductTable> productTableList = queryBuilder.query();

        if (productTableList != null) {
            final ProductHelper productHelper = ProductHelper.obtain(context.getApplicationContext());

            RuntimeExceptionDao<ProductV3, String> productDao = helper.getProductDao();
            List<String> existIdList = new ArrayList<String>();
            List<String> missingIdList = new ArrayList<String>();

            checkingProductDetailExist(productDao, productTableList, existIdList, missingIdList);

            UsrProductSyncManager usrProductSyncManager = UsrProductSyncManager.shared();
            // Without a sync manager nothing can fetch the missing details, so only the products
            // already stored are returned. If none are stored, the method falls through to return
            // null.
            if (usrProductSyncManager == null && !missingIdList.isEmpty()) {
                // 唯一可行的就是去DB拿已經存在的資料回來
                if (!existIdList.isEmpty()) {
                    List<ProductV3> productList = getOrderedProductList(productDao, existIdList);
                    if (productList != null)
                        productHelper.checkingProductsState(productList);

                    playlist.setList(productList);
                    return playlist;
                }
            } else if (usrProductSyncManager != null && !missingIdList.isEmpty()) {
                // 等待背景資料的話
                listener = new PlaylistProductsSyncHandler();
                usrProductSyncManager.registerOnLargeJsonProductDetailParseListener(listener);
                // A sync that is already running is waited on rather than restarted, so the
                // missing ids are sent only when no playlist sync is in progress.
                if (!usrProductSyncManager.playlistsProductsSyncTaskIsRunning()) {
                    String[] tmpArray = new String[missingIdList.size()];
                    missingIdList.toArray(tmpArray);
                    usrProductSyncManager.startPlaylistProductsSync(tmpArray);
                }
                while (usrProductSyncManager.playlistsProductsSyncTaskIsRunning()) {
                    synchronized (this) {
                        try {
                            wait(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Each pass rebuilds both id lists from the database. The loop ends when
                    // nothing is missing or when the sync stops, whichever comes first.
                    checkingProductDetailExist(productDao, productTableList, existIdList, missingIdList);
                    if (missingIdList.isEmpty()) break;
                }
                usrProductSyncManager.unregisterOnLargeJsonProductDetailParseListener(listener);
                listener = null;

                // After waiting, any products still missing are dropped. If no product exists at
                // all, the result is null rather than an empty playlist.
                if (!existIdList.isEmpty()) {
                    List<ProductV3> productList = getOrderedProductList(productDao, existIdList);
                    if (productList != null)
                        productHelper.checkingProductsState(productList);

                    playlist.setList(productList);
                    return playlist;
                }
            } else if (missingIdList.isEmpty()) {
                if (!existIdList.isEmpty()) {
                    List<ProductV3> productList = getOrderedProductList(productDao, existIdList);
                    if (productList != null)
                        productHelper.checkingProductsState(productList);

                    playlist.setList(productList);
                    return playlist;
                }

                // A playlist with no product rows is returned with its list left unset.
                return playlist;
            }
        }

        return null;
    }

    /**
     * Fetches each product by id in list order, so the result keeps the playlist's plp_order. For
     * example, ids [b, a] give products [b, a].
     */
    private List<ProductV3> getOrderedProductList(RuntimeExceptionDao<ProductV3, String> productDao, List<String> existIdList) {
        List<ProductV3> putList = new ArrayList<ProductV3>();

        for (String prodId : existIdList) {
            putList.add(productDao.queryForId(prodId));
        }
        return putList;
    }

    /**
     * Clears and refills both lists in place, so callers keep the same list objects across
     * repeated checks. Each product id lands in exactly one of the two lists.
     */
    private void checkingProductDetailExist(RuntimeExceptionDao<ProductV3, String> productDao, List<PlaylistProductTable> productTableList, List<String> existIdList, List<String> missingIdList) {
        existIdList.clear();
        missingIdList.clear();

        for (PlaylistProductTable productTable : productTableList) {
            if (productDao.idExists(productTable.getProductId())) {
                existIdList.add(productTable.getProductId());
            } else {
                missingIdList.add(productTable.getProductId());
            }
        }
    }


    @Override
    public void handleError(Context context, MusicPlayAlongAPIException e) {

    }

    /**
     * Only wakes the waiting onExecuted call. The recheck reads the database instead of using the
     * delivered products.
     */
    private class PlaylistProductsSyncHandler implements OnLargeJsonProductDetailParseListener {

        @Override
        public void onParsedProductDetail(List<ProductV3> products, int currentMaxRecords, boolean isFinished) {
            synchronized (GetPlaylistProductListWork2.this) {
                GetPlaylistProductListWork2.this.notify();
            }
        }
    }
}
