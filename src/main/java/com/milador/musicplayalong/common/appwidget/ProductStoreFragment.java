/*
 * Callback contract for store screens to refresh a product view and show download progress.
 */
package com.milador.musicplayalong.common.appwidget;

import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;

public interface ProductStoreFragment {
	public void updateProductView(ProductV3 product);
	public void onProductDownloading(String productId, long downloadedSize, long totalSize);
}
