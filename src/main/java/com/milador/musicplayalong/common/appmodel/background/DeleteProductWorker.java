/*
 * Deletes the downloading-table rows of the given products and has ProductHelper recheck the state
 * of each affected product. A package is expanded into its singles, which are handled before the
 * package itself. Each single also pulls in the packages that contain it, so their state is
 * rechecked too. The result lists every processed product in processing order; for a package P
 * with singles s1 and s2 it is [s1, s2, P].
 */
package com.milador.musicplayalong.common.appmodel.background;

import android.content.Context;

import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.DownloadingProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class DeleteProductWorker implements Callable<List<ProductV3>> {
    private Context context;
    private List<ProductV3> productList;

    public DeleteProductWorker(Context context, List<ProductV3> productList) {
        this.context = context;
        this.productList = productList;
    }

    @Override
    public List<ProductV3> call() throws Exception {
        // A null input list gives a null result rather than an empty list.
        if (productList == null) {
            return null;
        }

        ProductHelper productHelper = ProductHelper.obtain(context);
        List<ProductV3> removedNodes = new ArrayList<>();

        for (ProductV3 product : productList) {
            if (product.isSingle()) {
                removedNodes.add(updateProductStatus(product));
            } else {
                ArrayList<String> singleIds = new ArrayList<>();
                singleIds.addAll(product.getSingleIdsList());

                List<ProductV3> children = productHelper.getBaseProducts(singleIds);

                for (ProductV3 single : children) {
                    removedNodes.add(updateProductStatus(single));
                }

                removedNodes.add(updateProductStatus(product));
            }
        }

        return removedNodes;
    }

    /**
     * Runs once per product, fetching the database and helper each time. It returns its argument
     * unchanged so call can collect it.
     */
    private ProductV3 updateProductStatus(ProductV3 product) {
        GartetorDBHelper launcherDB = GartetorDBHelper.getDatabaseHelper(this.context);
        RuntimeExceptionDao<DownloadingProductTable, String> dao = launcherDB.getDownloadingProductDao();

        List<ProductV3> affectedProducts = new ArrayList<>();
        ProductHelper helper = ProductHelper.obtain(context);

        if (product != null) {
            if (product.isSingle()) {
                List<ProductV3> parentsProducts = helper.getPackagesBySingle(product.getProductId());

                if (parentsProducts != null && !parentsProducts.isEmpty()) {
                    affectedProducts.addAll(parentsProducts);
                }
            }

            DownloadingProductTable dbNode = dao.queryForId(product.getProductId());

            if (dbNode != null) {
                dao.delete(dbNode);
            }

            if (product.isSingle()) {
                // A single goes first, ahead of its parent packages, in the list that is
                // rechecked.
                affectedProducts.add(0, product);
            } else {
                affectedProducts.add(product);
            }

        }

        // Runs even for a null product, with an empty list.
        helper.checkingProductsState(affectedProducts);
        return product;
    }
}
