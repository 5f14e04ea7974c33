/*
 * Runs ProductHelper.checkingProductsState on a given product list as a Callable, so the check can
 * be submitted to an executor. It returns null when either the context or the list is null.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;

import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;

import java.util.List;
import java.util.concurrent.Callable;

public class ProductStatusWorkerV3 implements Callable<List<ProductV3>> {
	private Context appCtx;
	private List<ProductV3> srcProducts;

	public ProductStatusWorkerV3(Context appCtx, List<ProductV3> srcProducts) {
		this.appCtx = appCtx;
		this.srcProducts = srcProducts;
	}

	@Override
	public List<ProductV3> call() throws Exception {
		if (appCtx != null && srcProducts != null) {
			ProductHelper pHelp = ProductHelper.obtain(appCtx);
			return pHelp.checkingProductsState(srcProducts);
		}
		return null;
	}
}
