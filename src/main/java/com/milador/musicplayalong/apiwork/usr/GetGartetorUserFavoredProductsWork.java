/*
 * Turns a list of favored products into base product records of one type. It collects their
 * product IDs and hands them to ProductHelper.getBaseProducts.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.api.DataWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;

import java.util.ArrayList;
import java.util.List;

public class GetGartetorUserFavoredProductsWork implements
        DataWorkV3<List<ProductV3>> {
    public GetGartetorUserFavoredProductsWork(List<ProductV3> src,
            String productType) {
        this.src = src;
        this.productType = productType;
    }

    @Override
    public List<ProductV3> doWork(Context context, GartetorDBHelper dbHelper)
            throws MusicPlayAlongAPIException {
        // A null source list or an empty productType gives null. An empty source list with a type
        // passes an empty ID list on.
        if (src == null) {
            return null;
        }

        if (!TextUtils.isEmpty(productType)) {
            ArrayList<String> productIds = new ArrayList<String>();

            for (ProductV3 product : src) {
                // Null entries are skipped, so only actual products contribute IDs.
                if (product != null) {
                    productIds.add(product.getProductId());
                }
            }

            return ProductHelper.obtain(context).getBaseProducts(productIds,
                    productType);
        }

        return null;
    }

    private String productType;

    private List<ProductV3> src;
}
