/*
 * Loads the special offers of one store from the local database into a PackedSpecial. onExecuted
 * first counts the store's special_product rows. Only when that count is positive does it join
 * product to special_product, load each product's user interests, and split the products into
 * singles and packages. It then attaches the store's banners. With no rows, or a failed count, it
 * returns null rather than an empty PackedSpecial; preExecute and handleError do nothing.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.PackedSpecial;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.SpecialBanner;
import com.milador.musicplayalong.common.appmodel.entity3.SpecialProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.UserInterest;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GetSpecialAllWork implements DatabaseExecutionHandler<PackedSpecial> {

	/**
	 * Store id matched against both spec_store_id in the product queries and spec_banner_store_id
	 * in the banner query; set only by the constructor.
	 */
	private String storeId;

	public GetSpecialAllWork(String storeId) {
		super();
		this.storeId = storeId;
	}

	@Override
	public void preExecute(Context context, LocalDataExecutor dataExecutor)
			throws Exception {
	}

	@Override
	public PackedSpecial onExecuted(Context context,
			OrmLiteSqliteOpenHelper dbHelper) throws Exception {

		// This assumes the executor passes a GartetorDBHelper; any other helper type fails the cast.
		GartetorDBHelper dbhelper = (GartetorDBHelper) dbHelper;
		List<ProductV3> queryData = null;
		PackedSpecial specialData = null;
		
		// Stays 0 when the count query throws, so a failed count makes onExecuted return null
		// exactly as if the store had no specials.
		long count = 0;
		RuntimeExceptionDao<SpecialProductTable, String> specProductDao = dbhelper
				.getRuntimeExceptionDao(SpecialProductTable.class);
		QueryBuilder<SpecialProductTable, String> specQueryBuilder = specProductDao
				.queryBuilder();
		try {
			specQueryBuilder.where().eq("spec_store_id",
					storeId);
			// setCountOf makes the prepared statement a COUNT query, which countOf needs in order
			// to return a number instead of rows.
			specQueryBuilder.setCountOf(true);
			count = specProductDao.countOf(specQueryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		if(count > 0){
			specialData = new PackedSpecial();

			RuntimeExceptionDao<ProductV3, String> productDao = dbhelper.getProductDao();

			StringBuilder sB = new StringBuilder();
			// Builds "select product.* from product inner join special_product on prod_id =
			// spec_product_id and spec_store_id = ?" with storeId bound to the placeholder; a
			// product listed twice for the store comes back twice.
			sB.append("select ").append("product").append(".* from ")
					.append("product").append(" inner join ")
					.append("special_product").append(" on ")
					.append("prod_id").append(" = ")
					.append("spec_product_id")
					.append(" and ")
					.append("spec_store_id")
					.append(" = ? ");
			GenericRawResults<ProductV3> rawResult = productDao.queryRaw(sB
					.toString(), productDao.getRawRowMapper(), storeId);
			if (rawResult != null) {
				try {
					queryData = rawResult.getResults();
					// Reached only when getResults succeeds; if it throws, queryData stays null
					// and the product lists are left unset.
					rawResult.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			// With no products, singles and packages are never set on specialData, but the banners
			// below are still attached.
			if (queryData != null && !queryData.isEmpty()) {
				ArrayList<ProductV3> singles = new ArrayList<ProductV3>();
				ArrayList<ProductV3> packages = new ArrayList<ProductV3>();
				
				for (ProductV3 data : queryData) {
					updateUserInterestList(data, dbhelper);
					// A product that is neither single nor package lands in neither list, although
					// its user interests were already loaded.
					if(data.isSingle()){
						singles.add(data);
					}else if(data.isPackage()){
						packages.add(data);
					}
				}

				specialData.setSingles(singles);
				specialData.setPackageds(packages);
			}

			List<SpecialBanner> bannersData = dbhelper.getRuntimeExceptionDao(SpecialBanner.class).queryForEq("spec_banner_store_id", storeId);
			specialData.setBannders(bannersData);

		}
		
		return specialData;
	}

	/**
	 * Replaces the product's user interests with every UserInterest whose interest_id is among its
	 * category ids, and returns the same object. An empty category-id string skips the query, and
	 * a SQLException leaves the existing interests untouched.
	 */
	private ProductV3 updateUserInterestList(ProductV3 productV3,
			GartetorDBHelper dbHelper) {
		if (!TextUtils.isEmpty(productV3.getCategoryIds())) {
			QueryBuilder<UserInterest, String> userInterestQueryBuilder = dbHelper
					.getUserInterestDao().queryBuilder();
			try {
				userInterestQueryBuilder.where().in("interest_id",
						new ArrayList<String>(productV3.getCategoryIdsList()));
				productV3.setUserInterests(userInterestQueryBuilder.query());
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return productV3;
	}

	@Override
	public void handleError(Context context, MusicPlayAlongAPIException exception) {

	}

}
