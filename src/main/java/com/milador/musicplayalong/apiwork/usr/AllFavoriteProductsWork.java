/*
 * Fetches the user's favorite products, mirrors them into the local favorite table and returns the
 * locally stored detail records in the server's order. preExecute sets the reply type. onExecuted
 * syncs product data through ProductHelper, rewrites FavoriteProductTable, updates product counts
 * as a batch on the product DAO, then loads detail products by id and merges them with the server
 * list. handleError does nothing.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.apiwork.product.ProductCountsUpdator;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.FavoriteProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AllFavoriteProductsWork implements ModelExecutionHandler<MiladorAPIExecutor, PackedData<List<ProductV3>>, List<ProductV3>> {

    @Override
    public void preExecute(final Context context, final MiladorAPIExecutor task) throws Exception {
        task.setEntityType(new TypeToken<PackedData<List<ProductV3>>>() {
        }.getType());
    }

    @Override
    public List<ProductV3> onExecuted(final Context context, final PackedData<List<ProductV3>> data) throws Exception {
        if (data != null && data.getData() != null) {
            ProductHelper productHelper = ProductHelper.obtain(context);
            // The ids are gathered before products is reassigned below, so they follow the
            // server's order and skip null entries.
            ArrayList<String> detailIds = new ArrayList<String>();
            List<ProductV3> products = data.getData();
            for (ProductV3 p : products) {
                if (p != null) {
                    detailIds.add(p.getProductId());
                }
            }
            // will sync featch user product if necessary.
            try {
                productHelper.syncFeatchUserProductsIfNeed(products);
            } catch (Exception e) {
                e.printStackTrace();
            }

            //update the favorite list.
            {
                GartetorDBHelper helper = GartetorDBHelper.getDatabaseHelper(context);
                RuntimeExceptionDao<FavoriteProductTable, String> favoriteDao = helper.getRuntimeExceptionDao(FavoriteProductTable.class);
                // Every existing favorite row is deleted first, so after this block the table
                // holds exactly the server's list with its favorite dates.
                favoriteDao.deleteBuilder().delete();
                final int productSize = products.size();
                for (int i = 0; i < productSize; i++) {
                    ProductV3 p = products.get(i);
                    FavoriteProductTable f = new FavoriteProductTable();
                    f.setProductId(p.getProductId());
                    f.setFavoriteDate(p.getFavoriteDate());
                    favoriteDao.create(f);
                }

                ProductCountsUpdator updator = new ProductCountsUpdator(context, products);
                // callBatchTasks runs the updator as one batch on the product DAO instead of one
                // write per product.
                helper.getProductDao().callBatchTasks(updator);
            }

            // From here on, products is the local detail list, which can be shorter than the
            // server list or in a different order.
            products = productHelper.getDetailProducts(detailIds);
            if (products != null && !products.isEmpty()) {
                productHelper.checkingProductsState(products);
            }

            //Query product from API result
            Map<String, ProductV3> searchMap = new LinkedHashMap<String, ProductV3>();
            for (ProductV3 p : products) {
                if (p != null) {
                    searchMap.put(p.getProductId(), p);
                }
            }
            //a new list for store merge result.
            List<ProductV3> results = new ArrayList<ProductV3>();
            // Walking the server list restores its order and drops ids with no local detail. For
            // example, server [A, B, C] with local details for C and A gives [A, C].
            for (ProductV3 p : data.getData()) {
                if (p != null && searchMap.containsKey(p.getProductId())
                        && searchMap.get(p.getProductId()) != null) {
                    results.add(searchMap.get(p.getProductId()));
                }
            }
            return results;
        }
        return null;
    }

    @Override
    public void handleError(final Context context, final MusicPlayAlongAPIException e) {

    }

}
