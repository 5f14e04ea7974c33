/*
 * Runnable that delivers one batch of parsed product details. It caches the batch through
 * ProductHelper and checks the products' state when the batch is non-empty. It then passes the
 * batch, the record total and the finishing flag to UsrProductSyncManager's large-JSON parse
 * listeners. The Context and the data are released after the first run, so the task delivers at
 * most once.
 */
package com.milador.musicplayalong.common.appmodel.background.usr.product;

import android.content.Context;

import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.UsrProductSyncManager;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;

import java.util.Arrays;
import java.util.List;

public class ProductDetailDeliverTask implements Runnable {

    private ProductV3[] dataSource;
    private Context context;
    private int records;
    private boolean syncTaskFinishing;

    public ProductDetailDeliverTask(Context context, ProductV3[] dataSource,
                                    int records, boolean syncTaskFinishing) {
        this.context = context;
        this.dataSource = dataSource;
        this.records = records;
        this.syncTaskFinishing = syncTaskFinishing;
    }

    @Override
    public void run() {
        if (dataSource != null && context != null) {
            Context appContext;
            List<ProductV3> dataList;
            appContext = context.getApplicationContext();
            // Arrays.asList wraps the array without copying, so the list is fixed-size and backed
            // by dataSource.
            dataList = Arrays.asList(dataSource);
            ProductHelper.obtain(appContext).syncCacheSimpleProductDetail(appContext, dataList);
            if (dataList != null && !dataList.isEmpty()) {
                ProductHelper.obtain(context).checkingProductsState(dataList);
            }
            int maxRecords = records;
            boolean isFinishing = syncTaskFinishing;
            UsrProductSyncManager.init(context.getApplicationContext());
            UsrProductSyncManager.shared().notifyLargeJsonProductDetailParseListeners(
                dataList, maxRecords, isFinishing);
        }
        // These fields are cleared even when nothing was delivered, so a later run skips the
        // delivery block and the task keeps no Context.
        this.context = null;
        this.dataSource = null;
    }
}
