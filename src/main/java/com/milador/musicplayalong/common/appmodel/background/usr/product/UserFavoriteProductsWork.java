/*
 * Handles the favourites API call. preExecute sets the response type and the user token. For a
 * successful response, onExecuted mirrors the result into local storage: it wipes the
 * FavoriteProductTable and rebuilds it from the response. Each product's local base record is then
 * marked as favourited and written back through ProductHelper.
 */
package com.milador.musicplayalong.common.appmodel.background.usr.product;

import android.content.Context;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.FavoriteProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.lang.reflect.Type;
import java.util.List;

public class UserFavoriteProductsWork implements
    ModelExecutionHandler<MiladorAPIExecutor, PackedData<List<ProductV3>>, List<ProductV3>> {
    @Override
    public void preExecute(Context context, MiladorAPIExecutor ex) throws Exception {
        Type t = new TypeToken<PackedData<List<ProductV3>>>() {
        }.getType();
        ex.setEntityType(t);
        SharedPrefManager pm = SharedPrefManager.shared();
        // If there is no SharedPrefManager instance, no token is set.
        if (null != pm) {
            ex.setToken(pm.getTokenId());
        }
    }

    @Override
    public List<ProductV3> onExecuted(Context context, PackedData<List<ProductV3>> data)
        throws Exception {
        List<ProductV3> result = null;
        // Null responses, unsuccessful ones and ones without data leave the tables untouched and
        // return null.
        if (null != data && data.isSuccessful() && null != data.getData()) {
            List<ProductV3> productV3s = data.getData();
            RuntimeExceptionDao<FavoriteProductTable, String> favoriteDao =
                GartetorDBHelper.getDatabaseHelper(context).getRuntimeExceptionDao
                    (FavoriteProductTable.class);
            // A DeleteBuilder with no where clause removes every row, so favourites the server no
            // longer lists disappear locally. A successful empty list still clears the whole
            // table.
            DeleteBuilder<FavoriteProductTable, String> builder = favoriteDao.deleteBuilder();
            builder.delete();
            ProductHelper productHelper = ProductHelper.obtain(context);
            // Rows are created in response order, and each one stores the product ID and favourite
            // date from the response.
            for (int i = 0, size = productV3s.size(); i < size; i++) {
                ProductV3 productV3 = productV3s.get(i);
                FavoriteProductTable productTable = new FavoriteProductTable();
                productTable.setProductId(productV3.getProductId());
                productTable.setFavoriteDate(productV3.getFavoriteDate());
                favoriteDao.create(productTable);
                // If a local base product exists, its favourited flag is set before the product is
                // saved.
                ProductV3 old = productHelper.getBaseProduct(productV3.getProductId());
                if (null != old) {
                    old.setFavorited(true);
                }
                productHelper.createOrUpdateProductV3Table(old);
            }
            result = data.getData();
        }
        return result;
    }

    @Override
    public void handleError(Context context, MusicPlayAlongAPIException e) {

    }
}
