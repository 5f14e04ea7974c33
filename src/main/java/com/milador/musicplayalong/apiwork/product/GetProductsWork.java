/*
 * Loads full details for the given product ids, downloading them from the product-detail API
 * first. onExecuted runs a ProductDetailWork request for the ids. It then runs one more request
 * for each returned package to fetch that package's singles, reusing the same executor and setting
 * the current token again before each call. All downloaded products have their state checked
 * through ProductHelper. The result is read back from the helper's detail products for the
 * originally requested ids, not taken from the downloaded lists.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.lib.utility.ErrorUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GetProductsWork implements DatabaseExecutionHandler<List<ProductV3>> {

    private String[] ids;

    public GetProductsWork(String[] ids) {
        this.ids = ids;
    }

    @Override
    public List<ProductV3> onExecuted(Context context, OrmLiteSqliteOpenHelper local)
            throws Exception {
        // A null id array returns null without sending any request.
        if (ids != null) {
            ProductHelper productHelper = ProductHelper.obtain(context);
            MiladorAPIExecutor api = ExecutorUtils.apiExecutor(context, R.string.api_product_detail);
            ProductDetailWork subWork = new ProductDetailWork(ids);
            api.setExecutionHandler(subWork);

            api.setToken(SharedPrefManager.shared().getTokenId());

            List<ProductV3> products = null;
            try {
                // Any failure is converted by ErrorUtils into the API exception type and rethrown,
                // so a failed download aborts the whole work.
                products = (List<ProductV3>) api.execute();
            } catch (Exception e) {
                e.printStackTrace();
                throw ErrorUtils.convertToApiException(e);
            }

            final List<ProductV3> allProducts = new ArrayList<ProductV3>();
            allProducts.addAll(products);
            for (ProductV3 product : products) {
                if (product.isPackage()) {
                    String[] proids = product.getSingleIdsArray();
                    // Replacing the handler on the same executor makes the next execute send the
                    // package's single ids instead of the original ids.
                    api.setExecutionHandler(new ProductDetailWork(proids));

                    api.setToken(SharedPrefManager.shared().getTokenId());
                    List<ProductV3> packageProducts = null;
                    try {
                        packageProducts = (List<ProductV3>) api.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw ErrorUtils.convertToApiException(e);
                    }
                    allProducts.addAll(packageProducts);
                }
            }

            productHelper.checkingProductsState(allProducts);

            // Only the requested ids are returned; singles fetched for packages have their state
            // checked but are left out unless they were requested.
            return productHelper.getDetailProducts(new ArrayList<String>(Arrays.asList(ids)));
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
