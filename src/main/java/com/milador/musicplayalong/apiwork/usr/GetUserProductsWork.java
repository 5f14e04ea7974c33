/*
 * Lists the user's products, optionally filtered by product type and a title keyword, with the
 * most recent purchase first. The main query joins product with user_product and sorts by the
 * parsed purchase date. If it finds nothing, a second query runs with the same optional filters
 * and takes products whose prod_users column is '1'. Configure the filters through the setters
 * before execution; both are read only in onExecuted.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GetUserProductsWork implements DatabaseExecutionHandler<List<ProductV3>>{

	private String productType;
	private String searchKeyword;
	
	public void setProductType(String productType){
		this.productType = productType;
	}
	
	public void setSearchKeyword(String keyword){
		this.searchKeyword = keyword;
	}
	
	@Override
	public void preExecute(Context context, LocalDataExecutor executor) throws Exception {
	}

	@Override
	public List<ProductV3> onExecuted(Context context, OrmLiteSqliteOpenHelper helper)throws Exception {
		GartetorDBHelper databaseHelper = (GartetorDBHelper)helper;
		// query arguments, in the order of the placeholders
		List<String> arguments = new ArrayList<String>();
		StringBuilder query = new StringBuilder();
		query.append("select ");
		query.append("product");
		query.append(".* from ");
		query.append("product");
		query.append(" inner join (");
		query.append("select ");
		query.append("product");
		query.append(".");
		query.append("prod_id");
		// Aliasing the id back to prod_id lets the outer join match on tmp.prod_id while the outer
		// select still returns only product columns.
		query.append(" as prod_id");
		query.append(", datetime(replace(");
		query.append("user_product");
		query.append(".");
		query.append("usr_purchase_date");
		// Replacing '/' with '-' lets SQLite's datetime() parse the purchase date, so the
		// descending sort on buy_date compares timestamps instead of NULLs.
		query.append(",'/','-')) as buy_date ");
		query.append(" from ");
		query.append("product");
		query.append(" inner join ");
		query.append("user_product");
		query.append(" on ");
		query.append("product");
		query.append(".");
		query.append("prod_id");
		query.append(" = ");
		query.append("user_product");
		query.append(".");
		query.append("usr_product_id");
		
		// The WHERE clause grows with the filters that are set. For example, productType "1" with
		// keyword "rock" gives "where product.prod_type = ? and product.prod_title LIKE ?" with
		// arguments ["1", "%rock%"]; the keyword alone gives "where product.prod_title LIKE ?".
		if(!TextUtils.isEmpty(productType)){
			query.append(" where ");
			query.append("product");
			query.append(".");
			query.append("prod_type");
			query.append(" = ? ");
			arguments.add(productType);
		}
		
		if(!TextUtils.isEmpty(searchKeyword)){
			if(!TextUtils.isEmpty(productType)){
				query.append(" and ");
			}else{
				query.append(" where ");
			}
			
			query.append("product");
			query.append(".");
			query.append("prod_title");
			query.append(" LIKE ");
			query.append("? ");
			// Wrapping the keyword in '%' matches titles that contain it anywhere; SQLite's LIKE
			// ignores case for ASCII letters.
			arguments.add("%" + searchKeyword + "%");
		}
	
		query.append(") as tmp on ");
		query.append("product");
		query.append(".");
		query.append("prod_id");
		query.append(" = tmp.prod_id order by tmp.buy_date desc;");
		
		RuntimeExceptionDao<ProductV3, String> productDao = databaseHelper.getProductDao();
		
		GenericRawResults<ProductV3> rawResults;

		rawResults = productDao.queryRaw(query.toString(),productDao.getRawRowMapper(),arguments.toArray(new String[arguments.size()]));
		
		// The result is always a list, never null; failed or empty queries leave it empty.
		List<ProductV3> products = new ArrayList<ProductV3>();
		
		if(rawResults != null){
			try {
				products.addAll(rawResults.getResults());
			} catch (SQLException e) {
				e.printStackTrace();
			}
			rawResults.close();
		}
		
		//如果購買的產品沒資料就拿 prod_users 標記的產品
		if(products.isEmpty()){
			// The builder and argument list are reset so the fallback query starts fresh and its
			// placeholders line up only with its own arguments.
			query.setLength(0);
			arguments.clear();
			
			query.append("select ");
			query.append("product");
			query.append(".* from ");
			query.append("product");
			query.append(" inner join (");
			query.append("select ");
			query.append("prod_id");
			query.append(" as p_id, datetime(replace(");
			query.append("prod_purchase_date");
			query.append(",'/','-')) as buy_date ");
			query.append(", ");
			query.append("prod_title");
			query.append(" from ");
			query.append("product");
			query.append(" where ");
			query.append("prod_users");
			// Because this query always starts with the prod_users condition, both optional
			// filters are joined with "and", unlike the first query, which has to choose between
			// "where" and "and".
			query.append(" = '1' ");
			
			if(!TextUtils.isEmpty(productType)){
				query.append(" and ");
				query.append("product");
				query.append(".");
				query.append("prod_type");
				query.append(" = ? ");
				arguments.add(productType);
			}
			
			if(!TextUtils.isEmpty(searchKeyword)){
				query.append(" and ");
				query.append("product");
				query.append(".");
				query.append("prod_title");
				query.append(" LIKE ");
				query.append("? ");
				arguments.add("%" + searchKeyword + "%");
			}
			
			query.append(" order by buy_date,");
			query.append("prod_title");
			query.append(" desc) as tmp ");
			query.append(" on ");
			query.append("prod_id");
			query.append(" = tmp.p_id;");
			
		
			rawResults = productDao.queryRaw(query.toString(),productDao.getRawRowMapper(),arguments.toArray(new String[arguments.size()]));
			
			
			if(rawResults != null){
				try {
					products.addAll(rawResults.getResults());
				} catch (SQLException e) {
					e.printStackTrace();
				}
				rawResults.close();
			}
		}
	
		return products;

	}

	@Override
	public void handleError(Context context, MusicPlayAlongAPIException error) {
	}

}
