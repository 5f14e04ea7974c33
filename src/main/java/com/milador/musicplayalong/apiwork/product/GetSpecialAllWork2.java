/*
 * Builds the data for the special page: banners, a list of sections each holding its products, and
 * the new trial activity kept in SharedPrefManager. Sections come from a JSON cache in shared
 * preferences when one exists. Otherwise they come from SpecialSection rows ordered by ss_order,
 * each filled through a join of product with list_product_cache. When neither source yields any
 * section, the work calls the special-all API through ExecutorUtils with a SpecialAllWork2 handler
 * and returns that result instead. The dbHelper argument is not used; the helper is obtained from
 * the context.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.PackedSpecial;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.SpecialBanner;
import com.milador.musicplayalong.common.appmodel.entity3.SpecialSection;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class GetSpecialAllWork2 implements DatabaseExecutionHandler<PackedSpecial> {

	private String sectionId;

	public GetSpecialAllWork2() {
		super();
	}

	@Override
	public void preExecute(Context context, LocalDataExecutor dataExecutor)
			throws Exception {
	}

	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}

	@Override
	public PackedSpecial onExecuted(Context context,
			OrmLiteSqliteOpenHelper dbHelper) throws Exception {

		// Obtained from the context rather than by casting the passed helper, so the method works
		// whatever helper type the executor supplies.
		GartetorDBHelper dbhelper = GartetorDBHelper.getDatabaseHelper(context);

		// banners
		PackedSpecial specialData = new PackedSpecial();
		// Banners for this page are stored under the literal store id "special", not a real store
		// id.
		List<SpecialBanner> bannersData = dbhelper.getRuntimeExceptionDao(
				SpecialBanner.class).queryForEq(
				"spec_banner_store_id", "special");
		specialData.setBannders(bannersData);
		// new trial activity
		SharedPrefManager prefs = SharedPrefManager.shared();
		
		// section 
		String specialSectionLocalCache = prefs.getSpecialAllSectionCacheData();
		
		// no cache, build the sections from the local database
		if (TextUtils.isEmpty(specialSectionLocalCache)) {
			QueryBuilder<SpecialSection, String> sectionQueryBuilder = ((RuntimeExceptionDao<SpecialSection, String>) dbhelper.getRuntimeExceptionDao(SpecialSection.class)).queryBuilder();
			// Ascending ss_order fixes the order in which sections appear in the result.
			sectionQueryBuilder.orderBy("ss_order", true);
			List<SpecialSection> sectionList = sectionQueryBuilder.query();
			
			RuntimeExceptionDao<ProductV3, String> productDao = dbhelper
					.getProductDao();
			StringBuilder sB = new StringBuilder();
			// The SQL text is built once and reused for every section. It keeps product rows whose
			// prod_id matches lpc_product_id with list type 'special' and the section number bound
			// to the placeholder, ordered by lpc_order ascending.
			sB.append("select ").append("product").append(".* from ")
					.append("product").append(" inner join ")
					.append("list_product_cache").append(" on ")
					.append("prod_id")
					.append(" = ")
					.append("lpc_product_id")
					.append(" and ")
					.append("lpc_list_type")
					.append(" = '").append("special").append("' ");
			sB.append(" and ").append("lpc_section_id").append(" = ? ");
			sB.append(" order by ").append("lpc_order").append(" asc ");
			// Each section gets its own list, which stays empty when the raw query returns null or
			// no rows, so sections without products are still kept.
			for(SpecialSection section : sectionList){
				GenericRawResults<ProductV3> rawResult = productDao.queryRaw(
						sB.toString(),
						productDao.getRawRowMapper(),
						section.getSectionNo());
				List<ProductV3> productList = new ArrayList<ProductV3>();
				if(rawResult != null){
					List<ProductV3> data = rawResult.getResults();
					if(data != null){
						productList.addAll(data);
					}
					rawResult.close();
				}
				section.setProductList(productList);
			}
			specialData.setSectionList(sectionList);
		} else {
			// sections from the cached json
			List<SpecialSection> cachedSections = new GsonBuilder().create().fromJson(
					specialSectionLocalCache,
					new TypeToken<List<SpecialSection>>() {
					}.getType());
			specialData.setSectionList(cachedSections);
		}

		// manual latest trial activity data
		specialData.setNewTrialActivity(prefs.getNewTrialActivity());

		// no data from local, get new data from server
		if (specialData.getSectionList() == null || specialData
						.getSectionList().isEmpty()) {
			// load from server
			// The server result replaces everything built above, including the local banners and
			// new trial activity.
			return (PackedSpecial) ExecutorUtils
					.apiExecutor(context, R.string.api_special_all_v3)
					.setToken(prefs.getTokenId())
					.setExecutionHandler(new SpecialAllWork2()).execute();
		}

		return specialData;
	}

	@Override
	public void handleError(Context context, MusicPlayAlongAPIException exception) {

	}

}
