/*
 * Fragment base class that owns a ProductController, built in its constructor, and forwards its
 * lifecycle callbacks to it. Product actions are exposed as final methods that delegate to the
 * controller. The controller calls back into the protected no-op hooks on the main handler, and
 * subclasses override those hooks. Teardown callbacks reach the controller before the superclass,
 * and setup callbacks after it.
 */
package com.milador.musicplayalong.common.appwidget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;

import java.util.List;

public class ProductFragment extends GartetorFragment {

    /**
     * Created in the constructor with this fragment as host, so it is never null; it keeps this
     * host until onDetach clears it.
     */
    private ProductController productController;

    public ProductFragment() {
        super();

        productController = new ProductController(this);
    }

    public final ProductController getProductController() {
        return productController;
    }

    protected void loadProductList(ProductController.ProductListCriteria criteria) {
        // DO NOTHING
    }

    protected void onLoadedProductList(List<ProductV3> product) {
        // DO NOTHING
    }

    /**
     * Called by the controller on the main handler for each ProductManager change; the download
     * hooks below are reached the same way.
     */
    protected void onProductChanged(List<ProductV3> products) {
        // DO NOTHING
    }

    protected void onProductDownloadFailure(String productId) {
        // DO NOTHING
    }

    protected void onProductDownloadingProgressChanged(String productId, long downloadedSize, long totalSize) {
        // DO NOTHING
    }

    protected void onProductDownloadPendding(String productId) {
        // DO NOTHING
    }

    protected void onProductDownloadFinishing(String productId) {
        // DO NOTHING
    }

    public final void downloadProduct(ProductV3 product) {
        productController.downloadProduct(product);
    }

    public final void downloadProducts(List<ProductV3> products) {
        productController.downloadProducts(products);
    }

    public final void receiveProduct(ProductV3 product) {
        productController.receiveProduct(product);
    }

    public final void redeemProduct(ProductV3 product) {
        productController.startRedeemingProduct(product);
    }

    public final void purchaseProduct(ProductV3 product) {
        productController.purchaseProduct(product);
    }

    public final void openProduct(ProductV3 product) {
        productController.openProduct(product);
    }

    /**
     * The controller unregisters from ProductManager and destroys the credit helper before the
     * fragment finishes destroying.
     */
    @Override
    public void onDestroy() {
        productController.onDestroy();

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // After this the controller holds no host, so product events posted later are ignored.
        productController.onDetach();

        super.onDetach();
    }

    @Override
    public void onPause() {
        productController.onPause();

        super.onPause();
    }

    /**
     * The superclass resumes first, then the credit helper.
     */
    @Override
    public void onResume() {
        super.onResume();

        productController.onResume();
    }

    @Override
    protected void onVisibleToUserChanged(boolean isVisibleToUser) {
        super.onVisibleToUserChanged(isVisibleToUser);

        productController.onVisibleToUserChanged(isVisibleToUser);
    }

    /**
     * Here the fragment's activity is available, so the controller can build the credit helper it
     * skipped in onCreate.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        productController.onAttachedActivity(savedInstanceState);
    }

    /**
     * The controller sees the result first; it handles only the share picker's request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        productController.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        productController.onAttached(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        productController.onCreate(savedInstanceState);
    }

    /**
     * The controller returns null, so the superclass view is used.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = productController.onCreateView(inflater, container, savedInstanceState);

        return (v == null) ? super.onCreateView(inflater, container, savedInstanceState) : v;
    }

    @Override
    public void onDestroyView() {
        // The controller returns false, so the superclass teardown runs.
        boolean handled = productController.onDestroyView();

        if (!handled) {
            super.onDestroyView();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        productController.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        productController.onViewStateRestored(savedInstanceState);
    }

}
