/*
 * Looks up, in the local database, the products of one category and one product type within a
 * store, ordered by category_product.array_order. The work can run as a DatabaseExecutionHandler
 * through onExecuted or as a DataWorkV3 through doWork; both paths call processData. The store id
 * comes from the constructor or, when that is empty, from the app's selected music store. The
 * category id comes from the StoreCategory when one was given, otherwise from setCategoryId.
 * processData returns null when no store id can be found or the results cannot be read.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.api.DataWorkV3;
import com.milador.musicplayalong.common.appmodel.AppModelHelper;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.MusicStore;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.List;

public class GetStoreProductWork implements DataWorkV3<List<ProductV3>>, DatabaseExecutionHandler<List<ProductV3>> {

	private String storeId;
	private String categoryId;
	/**
	 * When present, its product category id takes precedence over categoryId in both getCategoryId
	 * and processData.
	 */
	private BaseStoreProductsWork.StoreCategory storeCategory;
	/**
	 * Bound to product.prod_type in the query, so it has to be set through setProductType before
	 * execution.
	 */
	private String productType;

	public GetStoreProductWork(String storeId) {
		super();
		this.storeId = storeId;
	}

	/**
	 * Leaves storeId null, so processData falls back to the selected music store.
	 */
	public GetStoreProductWork(BaseStoreProductsWork.StoreCategory category) {
		this.storeCategory = category;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public BaseStoreProductsWork.StoreCategory getStoreCategory() {
		return storeCategory;
	}

	public String getCategoryId() {
		return storeCategory != null ? storeCategory.getProductCategoryId() : categoryId;
	}
	
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
	
	@Override
	public void preExecute(Context context, LocalDataExecutor dataExecutor)
			throws Exception {
	}

	@Override
	public List<ProductV3> onExecuted(Context context,
			OrmLiteSqliteOpenHelper dbHelper) throws Exception {

		// Relies on the executor passing a GartetorDBHelper; any other helper type fails this
		// cast.
		GartetorDBHelper databaseHelper = (GartetorDBHelper) dbHelper;
		
		return processData(context, databaseHelper);
	}
	
	private List<ProductV3> processData(Context context,
			GartetorDBHelper databaseHelper) throws MusicPlayAlongAPIException {
		String realStoreId = null;
		
		if(!TextUtils.isEmpty(storeId)){
			realStoreId = storeId;
		}else{
			MusicStore selectedStore = AppModelHelper.appModelHelper(context).getSelectedMusicStore();
			realStoreId = selectedStore == null ? null : selectedStore.getId(); 
		}
		// Applies the same precedence as getCategoryId: the StoreCategory first, then the plain
		// categoryId.
		String realCategoryId = getStoreCategory() != null ? getStoreCategory().getProductCategoryId() : getCategoryId();
		
		if(!TextUtils.isEmpty(realStoreId)){
			RuntimeExceptionDao<ProductV3, String> productDao = databaseHelper.getProductDao();
			StringBuilder sB = new StringBuilder();
			// Placeholders are bound in the order category id, product type, store id; for example
			// ("c1", "single", "s1") returns the s1 products of type single in category c1,
			// ordered by array_order.
			sB.append("select ").append("product").append(".* from ")
					.append("product").append(" inner join ")
					.append("category_product").append(" on product.prod_id = category_product.cate_prod_id ")
					.append(" and category_product.category_id = ? ")
					.append(" and product.prod_type = ? ")
					.append(" and category_product.store_id = ? ")
					.append(" order by category_product.array_order;");
			GenericRawResults<ProductV3> rawResult = productDao.queryRaw(
					sB.toString(),
					productDao.getRawRowMapper(),
					realCategoryId,
					getProductType(),
					realStoreId);
			if(rawResult != null){
				try {
					return rawResult.getResults();
				} catch (SQLException e) {
					// A SQLException here falls through to the final null, so callers cannot tell
					// a failed read from a missing store.
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}

	@Override
	public void handleError(Context context, MusicPlayAlongAPIException apiException) {

	}

	@Override
	public List<ProductV3> doWork(Context context,
			GartetorDBHelper databaseHelper)
			throws MusicPlayAlongAPIException {
		return processData(context, databaseHelper);
	}


}
