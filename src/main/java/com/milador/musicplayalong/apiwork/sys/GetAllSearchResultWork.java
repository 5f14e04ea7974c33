/*
 * Runs a local keyword search for one section and wraps the matches in a SearchResultV3. The
 * caller builds it with a keyword and a section, may set an order field, and the executor then
 * calls onExecuted. onExecuted picks the result slot by section and fills it through
 * searchProducts, which runs a raw SQL join of the product and search_result tables. Sections 3
 * and 4 first run a GetSimpleSearchResultWork through a second executor and query only when that
 * reports matches. preExecute and handleError do nothing.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.Media;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.SearchResultV3;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.List;

public class GetAllSearchResultWork implements DatabaseExecutionHandler<SearchResultV3> {
	/**
	 * Search term, bound as the first SQL parameter; when it is null or empty no lookup runs at
	 * all.
	 */
	private String keyword;
	/**
	 * Section selector; only values 0 to 5 produce a query, and any other value leaves the result
	 * empty.
	 */
	private int section;
	/**
	 * Name of the column to sort by; when it is null or empty, rows keep the order stored in
	 * search_result.
	 */
	private String orderField;
	
	/**
	 * Constructor
	 * @param keyword {@link String}
	 * @param section {@link Integer}
	 */
	public GetAllSearchResultWork(String keyword, int section) {
		this.keyword = keyword;
		this.section = section;
	}
	
	/**
	 * 設定排序用的欄位
	 * @param orderField
	 */
	public void setOrderField(String orderField) {
		this.orderField = orderField;
	}

	/*
	 * (non-Javadoc)
	 * @see com.milador.lib.model.DatabaseExecutionHandler#preExecute(android.content.Context, com.milador.lib.model.database.LocalDataExecutor)
	 */
	@Override
	public void preExecute(Context context, LocalDataExecutor localDataExecutor) throws Exception {
		
	}

	/*
	 * (non-Javadoc)
	 * @see com.milador.lib.model.DatabaseExecutionHandler#onExecuted(android.content.Context, com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper)
	 */
	@Override
	public SearchResultV3 onExecuted(Context context, OrmLiteSqliteOpenHelper helper) throws Exception {
		// The cast assumes the executor was opened with this app's helper, which supplies the
		// product DAO used below.
		GartetorDBHelper mDBHelper = (GartetorDBHelper)helper;
		
		// Returned even when nothing matches, so callers get an empty result object rather than
		// null.
		SearchResultV3 result = new SearchResultV3();
		if (!TextUtils.isEmpty(keyword) && (section >= 0) && (section <= 5)) {
			List<Media> media = null;
			switch (section) {
			case 0: result.setMyProducts(searchProducts(keyword, section, mDBHelper));
					break;
			case 1: result.setSingles(searchProducts(keyword, section, mDBHelper));
					break;
			case 2: result.setPackageds(searchProducts(keyword, section, mDBHelper));
					break;
			// Sections 3 and 4 reuse the stored rows of sections 1 and 2. For section 3 the query
			// below binds "1", and for section 4 it binds "2". Each runs only after the simple
			// search reports a positive count for that slot.
			case 3: LocalDataExecutor dExecutor1 = ExecutorUtils.dataExecutor(context);
					dExecutor1.setExecutionHandler(new GetSimpleSearchResultWork(keyword));
					SearchResultV3 r1 = (SearchResultV3)dExecutor1.execute();
					if ((null != r1) && (r1.getSinglesCount() > 0))
						result.setSingles(searchProducts(keyword, 1, mDBHelper));
					break;
			case 4: LocalDataExecutor dExecutor2 = ExecutorUtils.dataExecutor(context);
					dExecutor2.setExecutionHandler(new GetSimpleSearchResultWork(keyword));
					SearchResultV3 r2 = (SearchResultV3)dExecutor2.execute();
					if ((null != r2) && (r2.getPackagedsCount() > 0))
						result.setPackageds(searchProducts(keyword, 2, mDBHelper));
					break;
			case 5: // media
					media = searchMedia(keyword, mDBHelper);
					result.setMedia(media);
					break;
			}
		}
		
		return result;
	}

	/**
	 * 搜尋產品
	 * @param keyword {@link String}
	 * @param section {@link Integer}
	 * @param dbHelper {@link GartetorDBHelper}
	 * @return {@link List}<{@link ProductV3}>
	 */
	private List<ProductV3> searchProducts(String keyword, int section, GartetorDBHelper dbHelper) {
		List<ProductV3> products = null;
		
		// products joined with the search results of the given keyword and section
		RuntimeExceptionDao<ProductV3, String> pDao = dbHelper.getProductDao();
		// The inner query joins products to search_result rows by id and exposes the publish date,
		// keyword, section and stored order under short aliases. The outer join then keeps only
		// rows whose keyword and section equal the two bound parameters.
		StringBuilder sbSQL = new StringBuilder();
		sbSQL.append("select ");
		sbSQL.append("product");sbSQL.append(".* from ");
		sbSQL.append("product");
		sbSQL.append(" inner join ");
		sbSQL.append("(select ");sbSQL.append("product");sbSQL.append(".");sbSQL.append("prod_id");sbSQL.append(" as ");sbSQL.append("id");
		// Slashes in the stored publish date become dashes so that SQLite's datetime can parse the
		// value and it sorts as a date.
		sbSQL.append(", datetime(replace(");sbSQL.append("product");sbSQL.append(".");sbSQL.append("prod_publish_date");sbSQL.append(",'/','-')) as sdt ");
		sbSQL.append(",");sbSQL.append("search_result");sbSQL.append(".");sbSQL.append("rult_keyword");sbSQL.append(" as kw ");
		sbSQL.append(",");sbSQL.append("search_result");sbSQL.append(".");sbSQL.append("rult_section");sbSQL.append(" as sct ");
		sbSQL.append(",");sbSQL.append("search_result");sbSQL.append(".");sbSQL.append("rult_order");sbSQL.append(" as ord ");
		sbSQL.append(" from ");
		sbSQL.append("product");
		sbSQL.append(" inner join ");sbSQL.append("search_result");
		sbSQL.append(" on ");sbSQL.append("product");sbSQL.append(".");sbSQL.append("prod_id");
		sbSQL.append(" = ");sbSQL.append("search_result");sbSQL.append(".");sbSQL.append("rult_id");
		// Only a publish-date sort also orders the inner query by the parsed date.
		if (!TextUtils.isEmpty(orderField) && "prod_publish_date".equals(orderField)) {
			sbSQL.append(" order by sdt ASC ");
		}
		sbSQL.append(") as tmp ");
		sbSQL.append(" on ");sbSQL.append("product");sbSQL.append(".");sbSQL.append("prod_id");
		sbSQL.append(" = tmp.id ");
		sbSQL.append(" and tmp.kw = ? ");
		sbSQL.append(" and tmp.sct = ? ");
		
		// With no sort field, rows come back in the order the search_result table recorded.
		// Otherwise the named product column sorts them ascending, for prod_title, prod_price or
		// prod_publish_date.
		if (TextUtils.isEmpty(orderField)) {
			sbSQL.append(" order by tmp.ord ASC;");
		} else {
			if ("prod_title".equals(orderField)) {
				sbSQL.append(" order by ");sbSQL.append("product");
				sbSQL.append(".");sbSQL.append("prod_title");
			} else if ("prod_price".equals(orderField)) {
				sbSQL.append(" order by ");sbSQL.append("product");
				sbSQL.append(".");sbSQL.append("prod_price");
			} else if ("prod_publish_date".equals(orderField)) {
				sbSQL.append(" order by ");sbSQL.append("product");
				sbSQL.append(".");sbSQL.append("prod_publish_date");
			}
			sbSQL.append(" ASC;");
		}
		
		// The section is bound as text, so section 2 becomes "2" and is compared with
		// rult_section.
		GenericRawResults<ProductV3> results =
				pDao.queryRaw(
						sbSQL.toString(),
						pDao.getRawRowMapper(),
						keyword, String.valueOf(section));
		// A failure while reading the rows is printed, and the method then returns null instead of
		// a list.
		try {
			products = results.getResults();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return products;
	}
	
	/**
	 * 搜尋媒體
	 * @param keyword {@link String}
	 * @param dbHelper {@link GartetorDBHelper}
	 * @return {@link List}<{@link Media}>
	 */
	private List<Media> searchMedia(String keyword, GartetorDBHelper dbHelper) {
		List<Media> media = null;
		
		return media;
	}

	/*
	 * (non-Javadoc)
	 * @see com.milador.lib.model.DatabaseExecutionHandler#handleError(android.content.Context, com.milador.lib.model.api.MusicPlayAlongAPIException)
	 */
	@Override
	public void handleError(Context context, MusicPlayAlongAPIException de) {
		
	}

}
