/*
 * Scans the local database for products still marked as downloading and resets those for which
 * AsyncFileManager reports no task. Two queries gather products with prod_type "1" and "2". Single
 * products lose their downloading-table row, while other products have their row stamped with
 * status 4 and the current time. Each reset product gets status 0, and the reset list is passed to
 * ProductHelper.checkingProductsState and returned.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.DownloadingProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.file.AsyncFileManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ScanDownloadingProductsWork implements DatabaseExecutionHandler<List<ProductV3>> {

	@Override
	public List<ProductV3> onExecuted(Context context, OrmLiteSqliteOpenHelper helper)
			throws Exception {
		
		List<ProductV3> result = new ArrayList<ProductV3>();
		GartetorDBHelper local = (GartetorDBHelper)helper;
		RuntimeExceptionDao<ProductV3, String> productDao = local.getProductDao();
		RuntimeExceptionDao<DownloadingProductTable, String> downloadingProductDao = local.getDownloadingProductDao();
		

		QueryBuilder<ProductV3, String> downloadingProducts = productDao.queryBuilder();
		try {			
			// A SQLException in either query is only printed, so the scan goes on with whatever
			// rows were collected before it.
			downloadingProducts.where().eq("prod_type", "1").and().eq("prod_status", ProductV3.PRODUCT_STATUS_DOWNLOADING);
			List<ProductV3> originDownloadingProducts = downloadingProducts.query();
			if (originDownloadingProducts != null && !originDownloadingProducts.isEmpty()) {
				result.addAll(originDownloadingProducts);
			}
			
			downloadingProducts = productDao.queryBuilder();
			downloadingProducts.where().eq("prod_type", "2").and().eq("prod_status", ProductV3.PRODUCT_STATUS_DOWNLOADING);
			List<ProductV3> downloadingPackages = downloadingProducts.query();
			
			result.addAll(downloadingPackages);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		AsyncFileManager afm = AsyncFileManager.shared();
		List<ProductV3> finalResult = new ArrayList<ProductV3>();
		for(ProductV3 product : result) {		
			// For a single product the delete count decides: if deleteById removed nothing, the
			// product's status is still set to 0 but it is left out of the result.
			if (product.isSingle() && !afm.existsInTasks(product.getProductId())) {
				int count = downloadingProductDao.deleteById(product.getProductId());
				product.setStatus(0);
				if (count > 0) {
					finalResult.add(product);
				}
			} else {
				if (!afm.existsInTasks(product.getProductId())) {
					// Non-single products keep their downloading row. If no row exists for the id,
					// the product is skipped and its status is not changed.
					DownloadingProductTable dpt = downloadingProductDao.queryForId(product.getProductId());
					if (dpt != null) {
						dpt.setModifyDate(System.currentTimeMillis());
						dpt.setStatus(4);
						downloadingProductDao.update(dpt);
						product.setStatus(0);
						finalResult.add(product);
					}
				}
			}
			
		}
		
		// ProductHelper is called only when at least one product was reset; otherwise an empty
		// list is returned.
		if (!finalResult.isEmpty()) {
			ProductHelper.obtain(context).checkingProductsState(finalResult);
		}

		return finalResult;
	}

	@Override
	public void preExecute(Context context, LocalDataExecutor executor)
			throws Exception {
	}


	@Override
	public void handleError(Context context, MusicPlayAlongAPIException result) {
	}

}
