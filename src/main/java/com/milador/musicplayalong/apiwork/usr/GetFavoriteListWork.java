/*
 * Loads the user's favorite products from the local database, newest favorite first, and falls
 * back to the server only when the local query yields nothing. onExecuted first runs the raw SQL
 * join built in getFavoritesFromDB. If that result is null or empty, it runs a blocking API call
 * with AllFavoriteProductsWork. When the call returns products, the same local query runs again,
 * so the caller always gets rows read from the database and never the API result itself.
 * preExecute and handleError do nothing.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.List;

public class GetFavoriteListWork implements DatabaseExecutionHandler<List<ProductV3>> {

	public GetFavoriteListWork(){
	}
	
	@Override
	public void preExecute(Context context, LocalDataExecutor executor) throws Exception {
		
	}

	@Override
	public List<ProductV3> onExecuted(Context context,OrmLiteSqliteOpenHelper helper) throws Exception {
		// The executor must supply a GartetorDBHelper; any other OrmLiteSqliteOpenHelper subclass
		// fails here with a ClassCastException.
		GartetorDBHelper databaseHelper = (GartetorDBHelper)helper;
		
		List<ProductV3> products = getFavoritesFromDB(databaseHelper);

		// A null result (the local query threw SQLException) and an empty list both trigger the
		// online fallback.
		if(products == null || products.isEmpty()) {
			SharedPrefManager manager = SharedPrefManager.shared();
			String tokenId = manager.getTokenId();
			MiladorAPIExecutor apiExecutor = ExecutorUtils.apiExecutor(context.getApplicationContext(), R.string.api_usr_get_all_favored_product);
			apiExecutor.setToken(tokenId).setExecutionHandler(new AllFavoriteProductsWork());
			// execute() returns its value directly, so this call blocks the current thread until
			// the request finishes; the untyped result is cast to a product list.
			List<ProductV3> productsOnline = (List<ProductV3>) apiExecutor.execute();
			if(productsOnline != null && !productsOnline.isEmpty()){
				// Re-querying instead of returning productsOnline keeps the favorite-date ordering
				// and column mapping of the local query. If the API returns null or an empty list,
				// the original null or empty local result is returned unchanged.
				products =  getFavoritesFromDB(databaseHelper);
			}
		}
		return products;
	}
	
	
	private List<ProductV3> getFavoritesFromDB(GartetorDBHelper databaseHelper){
		List<ProductV3> result = null;

		RuntimeExceptionDao<ProductV3, String> productDao = databaseHelper.getProductDao();

		StringBuilder query = new StringBuilder();
		query.append("select ");
		query.append("product");
		query.append(".* from ");
		query.append("product");
		query.append(" inner join (select ");
		query.append("product");
		query.append(".");
		query.append("prod_id");
		// The stored date uses '/' separators, which SQLite's datetime() does not parse, so
		// replace turns "yyyy/MM/dd HH:mm:ss" into "yyyy-MM-dd HH:mm:ss" and the descending sort
		// compares real timestamps rather than NULLs.
		query.append(" as pid, datetime(replace(");
		query.append("favored_product");
		query.append(".");
		query.append("favo_favored_date");
		query.append(",'/','-')) as favor_datetime ");
		query.append(" from ");
		query.append("product");
		query.append(" inner join ");
		query.append("favored_product");
		query.append(" on ");
		query.append("product");
		query.append(".");
		query.append("prod_id");
		query.append("=");
		query.append("favored_product");
		query.append(".");
		query.append("favo_product_id");
		query.append(") as tmp on ");
		query.append("product");
		query.append(".");
		query.append("prod_id");
		query.append("=tmp.pid order by tmp.favor_datetime desc;");

		// The DAO's raw row mapper maps the selected product.* columns back onto ProductV3 fields
		// by column name.
		GenericRawResults<ProductV3> rawResults = productDao.queryRaw(query.toString(),productDao.getRawRowMapper()); 
		try {
			result = rawResults.getResults();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}


	@Override
	public void handleError(Context context, MusicPlayAlongAPIException error) {
		
	}
}
