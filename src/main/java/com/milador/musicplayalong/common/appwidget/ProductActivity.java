/*
 * Activity that hands each product action (download, receive, redeem, purchase, open, VIP
 * subscription) to one ProductController and forwards its own lifecycle events to that controller.
 * The controller is built in onCreate, so the forwarding methods rely on onCreate having run. The
 * empty protected methods at the end are hooks a subclass may override.
 */
package com.milador.musicplayalong.common.appwidget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.UserSubscription;
import com.milador.musicplayalong.common.widget.CoverView;

import java.util.List;

public class ProductActivity extends GartetorActivity {
	private ProductController productController;

	public final ProductController getProductController() {
		return productController;
	}

	public final void downloadProduct(ProductV3 product) {
		this.productController.downloadProduct(product);
	}

	public final void downloadProducts(List<ProductV3> dataList) {
		this.productController.downloadProducts(dataList);
	}

	public final void receiveProduct(ProductV3 product) {
		this.productController.receiveProduct(product);
	}

    public final void redeemProduct(ProductV3 product) {
        this.productController.startRedeemingProduct(product);
    }

	public final void purchaseProduct(ProductV3 product) {
		productController.purchaseProduct(product);
	}

	public final void openProduct(ProductV3 product) {
		productController.openProduct(product);
	}

	public final void subscribeVIP(UserSubscription vipPackage) {
		productController.subscribeVIP(vipPackage);
	}

	@Override
	protected void onDestroy() {
		// Pause, destroy and activity results reach the controller before super, while resume,
		// foreground, background and attach reach it after super.
		this.productController.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onBackground(Context currentContext) {
		super.onBackground(currentContext);
		this.productController.onBackground();
	}

	@Override
	public void onForeground(Context currentContext) {
		super.onForeground(currentContext);
		this.productController.onForeground();
	}

	@Override
	protected void onPause() {
		// The controller pauses before super.onPause, and any cover audio is then stopped through
		// CoverView.stopMP3 with a null argument.
		this.productController.onPause();
		super.onPause();
		CoverView.stopMP3(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.productController.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The controller is created after super.onCreate and is given the saved state.
		this.productController = new ProductController(this);
		this.productController.onCreate(savedInstanceState);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The activity passes itself once its window is attached.
		this.productController.onAttached(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results reach the controller before the activity's own handling.
		this.productController.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}


	protected void onLoadedProductList(List<ProductV3> result) {
	}

	protected void onProductChanged(List<ProductV3> result) {
	}

	protected void onProductReady(String code) {
	}

	protected void onProductDownloadPendding(String code) {
	}

	protected void onProductDownloadingProgressChanged(String productCode,
			long finished, long total) {
	}

	protected void onProductDownloadFailure(String code) {
	}

	protected void onProductDownloadFinishing(String code) {
	}

	protected void loadProductList(ProductController.ProductListCriteria criteria) {
	}

}
