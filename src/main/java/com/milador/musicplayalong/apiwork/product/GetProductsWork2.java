/*
 * Loads detail products for the given ids from ProductHelper without any network request, checks
 * their state and returns them. A null or empty id array returns null.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GetProductsWork2 implements DatabaseExecutionHandler<List<ProductV3>> {

    private String[] ids;

    public GetProductsWork2(String[] ids) {
        this.ids = ids;
    }

    @Override
    public List<ProductV3> onExecuted(Context context, OrmLiteSqliteOpenHelper local)
            throws Exception {
        if (ids != null && ids.length != 0) {
            ProductHelper productHelper = ProductHelper.obtain(context);
            ArrayList<String> transToList = new ArrayList<String>();
            transToList.addAll(Arrays.asList(ids));
            List<ProductV3> products = productHelper.getDetailProducts(transToList);
            // When the helper returns null, the state check is skipped and null is returned
            // unchanged.
            if (products != null) {
                productHelper.checkingProductsState(products);
            }

            return products;
        }

        return null;
    }

    @Override
    public void handleError(Context context, MusicPlayAlongAPIException ex) {

    }

    @Override
    public void preExecute(Context context, LocalDataExecutor local) throws Exception {
        
    }

}
