/*
 * Reads one page of the user's purchased products from the local product table, optionally
 * filtered by product type and title keyword. Rows are ordered by newest purchase date, then by
 * title. preExecute must run first because it builds the SQL that onExecuted runs, and the page
 * size is fixed at 15. When a background product sync is still running and the page is not yet
 * full, onExecuted registers a listener and re-runs the query on each notification or every
 * second, until the page fills or the sync ends.
 */
package com.milador.musicplayalong.common.appmodel.background.usr.product;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.UsrProductSyncManager;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.ResultPage;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.List;

public class GetMyPurchasedProductsWork implements DatabaseExecutionHandler<ResultPage<List<ProductV3>>> {

    private String productType;
    private int page;
    /**
     * Query text built by preExecute and reused by every query in onExecuted, including the
     * repeated polls.
     */
    private StringBuilder SQL;
    private String searchKeyword;

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setSearchKeyword(String keyword) {
        this.searchKeyword = keyword;
    }

    @Override
    public void preExecute(Context context, LocalDataExecutor localDataExecutor) throws Exception {

        // Pages are 1-based with 15 rows each. Page 3 gives offset 30, while page 1, or any page
        // of 0 or below, gives offset 0.
        int offset = (page - 1) * 15;
        offset = (offset <= 0) ? 0 : offset;
        SQL = new StringBuilder();
        // The inner select picks the ids of purchased products (prod_users = '1') along with a
        // sortable date. The outer join then returns the full product rows, ordered by that date.
        SQL.append("SELECT ")
                .append("product").append(".* ")
                .append("FROM ").append("product").append(" ")
                .append("INNER JOIN ").append("(")

                .append("SELECT ")
                .append("product").append(".").append("prod_id").append(" as p_id");

        if (!TextUtils.isEmpty(this.productType)) {
            SQL.append(", ").append("prod_type").append(" as p_type");
        }
        SQL.append(", ").append("prod_title").append(" as p_title ")

                // purchase date uses '/' separators; convert it to a sortable datetime
                .append(", datetime(replace(").append("prod_purchase_date").append(",'/','-')) as buy_date ")

                .append("FROM ")
                .append("product").append(" ")
                .append("WHERE ")
                .append("prod_users").append(" = '1' ");
        if (!TextUtils.isEmpty(this.productType)) {
            // Single quotes are doubled so the value stays inside one SQL string literal. For
            // example, the keyword rock'n becomes '%rock''n%' in the LIKE pattern below.
            SQL.append(" AND ").append("prod_type").append("='").append(this.productType.replace("'", "''")).append("'");
        }
        if (!TextUtils.isEmpty(this.searchKeyword)) {
            SQL.append(" AND ").append("prod_title").append(" LIKE ").append("'%").append(this.searchKeyword.replace("'", "''")).append("%' ");
        }
        // LIMIT uses the same 15 as the offset calculation in preExecute, so the two must change
        // together.
        SQL.append(") as tmp ")
                .append(" ON ").append("product").append(".").append("prod_id").append(" = tmp.p_id")
                .append(" ORDER BY tmp.buy_date DESC,tmp.p_title ASC ")
                .append(" LIMIT ").append(15)
                .append(" OFFSET ").append(offset);

    }

    @Override
    public ResultPage<List<ProductV3>> onExecuted(Context context, OrmLiteSqliteOpenHelper ormLiteSqliteOpenHelper) throws Exception {
        ResultPage<List<ProductV3>> putList = new ResultPage<List<ProductV3>>();
        putList.setPageNumber(page);

        final SharedPrefManager sharedPrefManager = SharedPrefManager.shared();
        if (sharedPrefManager != null) {
            // The total comes from the stored count, not from this query, so it does not reflect
            // the type or keyword filters.
            final int totalCount = sharedPrefManager.getMyProductListCount();
            putList.setDataTotal(totalCount);
        }

        GartetorDBHelper helper = GartetorDBHelper.getDatabaseHelper(context);
        RuntimeExceptionDao<ProductV3, String> productDao = helper.getProductDao();
        GenericRawResults<ProductV3> rawResults = productDao.queryRaw(SQL.toString(), productDao.getRawRowMapper());

        if (rawResults != null) {
            final List<ProductV3> list = rawResults.getResults();

            // The raw results are closed right after they are read, which releases the database
            // cursor.
            rawResults.close();

            final ProductHelper productHelper = ProductHelper.obtain(context.getApplicationContext());
            // 如果有searchKeyword存在, 就不需要透過background task去取得更新資料
            if (!TextUtils.isEmpty(searchKeyword)) {
                productHelper.checkingProductsState(list);
                putList.setData(list);
                return putList;
            }

            UsrProductSyncManager usrProductSyncManager = UsrProductSyncManager.shared();

            // The sync manager singleton is created on demand so that the running-state checks
            // below have an instance.
            if (usrProductSyncManager == null) {
                UsrProductSyncManager.init(context.getApplicationContext());
                usrProductSyncManager = UsrProductSyncManager.shared();
            }

            int count = list.size();
            if (list != null && count > 0) {
                // Waiting happens only while a sync is running and the page is short. For example,
                // 9 rows during a sync enter the loop, while 15 rows return at once through the
                // next branch.
                if (usrProductSyncManager.userProductsTaskIsRunning() && count < 15) {
                    final ProductDetailSyncHandler detailSyncHandler = new ProductDetailSyncHandler();
                    // The listener wakes the wait below whenever the sync delivers products, so
                    // new rows are checked sooner than the one-second timeout.
                    usrProductSyncManager.registerOnLargeJsonProductDetailParseListener(detailSyncHandler);
                    while (usrProductSyncManager.userProductsTaskIsRunning()) {
                        synchronized (this) {
                            try {
                                // The timed wait rechecks at least once per second even without a
                                // notification. The loop ends as soon as the sync stops running.
                                wait(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }


                        rawResults = productDao.queryRaw(SQL.toString(), productDao.getRawRowMapper());
                        List<ProductV3> tmpList = rawResults.getResults();
                        // Often the connection must be closed or it will cause more and more resources to be held.
                        rawResults.close();

                        // Once the page holds 15 rows it is returned without waiting for the rest
                        // of the sync, and the listener is removed first.
                        if (tmpList.size() >= 15) {
                            putList.setPageNumber(page);
                            productHelper.checkingProductsState(tmpList);
                            putList.setData(tmpList);
                            usrProductSyncManager.unregisterOnLargeJsonProductDetailParseListener(detailSyncHandler);
                            return putList;
                        }
                    }

                    // After the sync ends, the query runs one last time so that rows written in
                    // its final batch are included.
                    usrProductSyncManager.unregisterOnLargeJsonProductDetailParseListener(detailSyncHandler);

                    rawResults = productDao.queryRaw(SQL.toString(), productDao.getRawRowMapper());
                    final List<ProductV3> tmpList = rawResults.getResults();
                    // Often the connection must be closed or it will cause more and more resources to be held.
                    rawResults.close();

                    putList.setPageNumber(page);
                    productHelper.checkingProductsState(tmpList);
                    putList.setData(tmpList);
                    return putList;
                } else if (usrProductSyncManager.userProductsTaskIsRunning() && count >= 15) {
                    // 表示已經滿足最分頁列表的大小時, 就不需要等完背景資料回來
                    putList.setPageNumber(page);
                    productHelper.checkingProductsState(list);
                    putList.setData(list);
                    return putList;

                } else {
                    putList.setPageNumber(page);
                    productHelper.checkingProductsState(list);
                    putList.setData(list);
                    return putList;

                }
            } else {
                if (count > 0) {
                    putList.setPageNumber(page);
                }
                productHelper.checkingProductsState(list);
                putList.setData(list);
                return putList;
            }

        }

        return putList;
    }

    /**
     * Only wakes the waiting onExecuted call. The products passed in are ignored because the page
     * is re-read from the database.
     */
    private class ProductDetailSyncHandler implements OnLargeJsonProductDetailParseListener {

        @Override
        public void onParsedProductDetail(List<ProductV3> products, int currentMaxRecords, boolean isFinished) {
            synchronized (GetMyPurchasedProductsWork.this) {
                GetMyPurchasedProductsWork.this.notify();
            }
        }
    }

    @Override
    public void handleError(Context context, MusicPlayAlongAPIException e) {

    }
}
