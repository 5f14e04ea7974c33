/*
 * Replaces the local favorites with the server's list. preExecute sends Type "1", plus the product
 * id when one was given. On a successful response with products, onExecuted empties the favorite
 * table and refills it. It then clears the favorited flag on all product rows and sets it again,
 * with counts, for favorites that exist locally. Finally it notifies ProductManager of the changed
 * rows and stores how many favorites were received. An unsuccessful or empty response returns null
 * and leaves local data untouched.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MiladorAPIExecutionHandler;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.ProductManager;
import com.milador.musicplayalong.common.appmodel.entity3.FavorResult;
import com.milador.musicplayalong.common.appmodel.entity3.FavoriteProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ProductFavorWork implements MiladorAPIExecutionHandler<PackedData<FavorResult>, FavorResult> {
	private ProductV3 product;
	
	public ProductFavorWork() {}
	
	public ProductFavorWork(ProductV3 product) {
		this.product = product;
	}

	@Override
	public void preExecute(Context context, MiladorAPIExecutor executor) throws Exception {
		// The reply is parsed as PackedData<FavorResult> before onExecuted sees it.
		executor.setEntityType(new TypeToken<PackedData<FavorResult>>() {}.getType());
		
		Map<String, Object> params = new Hashtable<String, Object>();
		params.put("Type", "1");
		if (product != null) {
			params.put("ProductID", product.getProductId());
		}
		
		executor.setJsonParameters(params);
	}
	
	@Override
	public FavorResult onExecuted(Context context, PackedData<FavorResult> result) throws Exception {
		// Every part of the chain must be present; any missing part skips all database changes.
		if (result != null && result.isSuccessful() && result.getData() != null && result.getData().getProducts() != null) {
			List<ProductV3> favorProductList = result.getData().getProducts();
			
			GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
			RuntimeExceptionDao<FavoriteProductTable, Object> favorProductDao = dbHelper.getRuntimeExceptionDao(FavoriteProductTable.class);
			// Deleting every row first means a favorite removed on the server disappears locally
			// once the table is refilled.
			favorProductDao.deleteBuilder().delete();
			RuntimeExceptionDao<ProductV3, String> productDao = dbHelper.getProductDao();
			
			int favorCount = favorProductList.size();
			List<String> favorProductIdList = new ArrayList<String>();
			for (int index = 0; index < favorCount; index++) {
				ProductV3 favorProduct = favorProductList.get(index);
				
				FavoriteProductTable table = new FavoriteProductTable();
				table.setProductId(favorProduct.getProductId());
				table.setFavoriteDate(favorProduct.getFavoriteDate());
				favorProductDao.create(table);
				
				favorProductIdList.add(favorProduct.getProductId());
			}
			
			UpdateBuilder<ProductV3, String> builder = productDao.updateBuilder();
			// Resetting every product first means the loop below leaves true only on current
			// favorites; a product unfavorited elsewhere ends up false.
			builder.updateColumnValue("prod_favoriated", false);
			productDao.update(builder.prepare());
			
			ArrayList<ProductV3> diffList = new ArrayList<ProductV3>();
			for (int index = 0; index < favorCount; index++) {
				ProductV3 favorProduct = favorProductList.get(index);
				ProductV3 product = productDao.queryForId(favorProduct.getProductId());
				
				// Favorites with no local product row are skipped here but still count toward
				// favorCount.
				if (product != null) {
					product.setFavorited(true);
					product.setFavoriteds(favorProduct.getFavoriteds());
					product.setVieweds(favorProduct.getVieweds());
					// Only rows the update actually changed are collected for notification.
					if (productDao.update(product)>0) {
						diffList.add(product);
					}
				}
			}
			
			// When nothing changed, an empty list is still sent, so listeners are notified either
			// way.
			ProductManager.shared().notifyProductsChange(!diffList.isEmpty() ? ProductHelper.obtain(context).checkingProductsState(diffList) : new ArrayList<ProductV3>());
			// For example, 5 favorites received with 3 local rows stores 5, while only 3 products
			// are updated.
			SharedPrefManager.shared().setFavoriteCount(favorCount);
			
			return result.getData();
		}
		else {
			return null;
		}
	}

	@Override
	public void handleError(Context context, MusicPlayAlongAPIException e) {
	}
}
