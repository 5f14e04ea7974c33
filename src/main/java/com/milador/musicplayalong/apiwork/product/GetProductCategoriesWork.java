/*
 * Reads a store's product categories from the local database, sorted by prod_category_order. When
 * no store id was given, doWork falls back to the currently selected music store. setCategoryId
 * can narrow the result to one category id. A database error is printed, and the method then
 * returns null.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.api.DataWorkV3;
import com.milador.musicplayalong.common.appmodel.AppModelHelper;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.MusicStore;
import com.milador.musicplayalong.common.appmodel.entity3.ProductCategory;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class GetProductCategoriesWork implements DataWorkV3<List<ProductCategory>> {

    private String storeId;
    private String categoryId;

    public GetProductCategoriesWork(String storeId) {
        this.storeId = storeId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    @Override
    public List<ProductCategory> doWork(Context context, GartetorDBHelper databaseHelper)
            throws MusicPlayAlongAPIException {
        if (TextUtils.isEmpty(storeId)) {
            MusicStore store = AppModelHelper.appModelHelper(context).getSelectedMusicStore();
            if (store != null) {
                storeId = store.getId();
            }
        }

        QueryBuilder<ProductCategory, String> queryBuilder = databaseHelper.getProductCategoryDao().queryBuilder();
        try {
            Where<ProductCategory, String> where = queryBuilder.where();
            final String COLUMN_STORE_ID = "prod_category_store";
            final String COLUMN_CATEGORY_ID = "prod_category_id";
            where.eq(COLUMN_STORE_ID, storeId);
            if (!TextUtils.isEmpty(categoryId)) {
                where.and().eq(COLUMN_CATEGORY_ID, categoryId);
            }
            queryBuilder.setWhere(where);

            final String COLUMN_CATEGORY_ORDER = "prod_category_order";
            // true makes the order ascending, so a lower prod_category_order value comes first.
            queryBuilder.orderBy(COLUMN_CATEGORY_ORDER, true);

            return queryBuilder.query();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

}
