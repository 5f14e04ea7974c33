/*
 * Cancels the active download of one product and updates its entry in the downloading list. A
 * single is cancelled directly. A package is cancelled first, and only when that succeeds is each
 * of its singles that is still downloading cancelled through the same single path. The two helpers
 * collect the products they cancelled, but call itself returns null, so callers see only the side
 * effects.
 */
package com.milador.musicplayalong.common.appmodel.background;

import android.content.Context;
import android.text.TextUtils;

import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.ProductManager;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.file.AsyncFileManager;

import java.util.ArrayList;
import java.util.List;

public class CancelDownloadingProductWorker extends BaseModelWorker<List<ProductV3>> {
    private ProductV3 cancelProduct;

    public CancelDownloadingProductWorker(Context context, ProductV3 cancelProduct) {
        super(context);
        if (cancelProduct != null) {
            this.cancelProduct = cancelProduct;
        }
    }

    @Override
    public List<ProductV3> call() throws Exception {
        ProductV3 product = this.cancelProduct;

        if (product != null && product != null) {
            ProductHelper productHelper = ProductHelper.obtain(context);
            ProductManager.shared();

            // Products that are neither single nor package are left untouched.
            if (product.isSingle()) {
                cancelSingleDownloading(product, productHelper);

                String singleId = product.getProductId();
                productHelper.getDownloadingPackagesBySingle(singleId);
            } else if (product.isPackage()) {
                cancelPackageDownloading(product, productHelper);

                List<ProductV3> parentProducts = new ArrayList<>();
                parentProducts.add(product);
            }
        }
        return null;
    }

    /**
     * Returns a one-element list holding the product when the file manager reports a successful
     * cancel, after zeroing its downloading size and position and writing status 5 for it. Returns
     * null if there is no file manager or the cancel fails.
     */
    private List<ProductV3> cancelSingleDownloading(ProductV3 product, ProductHelper productHelper) {
        AsyncFileManager fileManager = AsyncFileManager.shared();

        if (fileManager != null) {
            ArrayList<ProductV3> removedNodes = new ArrayList<>();

            boolean cancelRs = fileManager.cancelDownloadingProduct(product.getProductId());

            if (cancelRs) {
                product.setDownloadingSize(0);
                product.setDownloadingPosition(0);
                removedNodes.add(product);

                int status = 5;
                productHelper.updateStatusInDownloadingList(product.getProductId(), status);
                return removedNodes;
            }
        }

        return null;
    }

    private List<ProductV3> cancelPackageDownloading(ProductV3 product, ProductHelper productHelper) {
        ProductManager productManager = ProductManager.shared();
        AsyncFileManager fileManager = AsyncFileManager.shared();
        // Stays null, and so is the return value, when ProductManager.shared() yields nothing.
        ArrayList<ProductV3> removedNodes = null;

        if (productManager != null) {
            removedNodes = new ArrayList<>();

            // Also false when there is no file manager, which then skips the child handling below.
            boolean cancelRs = fileManager != null && fileManager.cancelDownloadingProduct(product.getProductId());

            if (cancelRs) {
                int status = 5;
                productHelper.updateStatusInDownloadingList(product.getProductId(), status);
            }

            // The package is listed as removed even when its own cancel failed.
            removedNodes.add(product);

            String[] singleIds = product.getSingleIdsArray();

            // Children are handled only when the package cancel succeeded and the package has at
            // least one single id.
            if (!(!cancelRs || singleIds == null || singleIds.length <= 0)) {
                ArrayList<ProductV3> children = new ArrayList();

                if (fileManager != null) {
                    for (String singleProductId : singleIds) {
                        boolean downloading = productHelper.isProductDownloading(singleProductId);

                        // Empty ids, singles not currently downloading and ids with no detail
                        // product are skipped. Example: ids [a, b, ""] with only a downloading
                        // gives children [a], and the result is [package, a] if a's cancel
                        // succeeds.
                        if (!TextUtils.isEmpty(singleProductId) && downloading) {
                            ProductV3 singleProduct = productHelper.getDetailProduct(singleProductId);

                            if (singleProduct != null) {
                                children.add(singleProduct);
                            }
                        }
                    }
                }

                for (ProductV3 singleProduct : children) {
                    List<ProductV3> cancelledSingles = cancelSingleDownloading(singleProduct, productHelper);
                    if (cancelledSingles != null) {
                        removedNodes.addAll(cancelledSingles);
                    }
                }
            }
        }

        return removedNodes;
    }

}
