/*
 * Lists the locally stored products that must be downloaded again. It selects products flagged
 * prod_need_redownload that are in the device state and have prod_type "1". This is the same type
 * and status filter GetMyProductsInfoWork uses to count downloaded products.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.api.DataWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class GetNeedUpdateProductsWork implements DataWorkV3<List<ProductV3>>{

	
	@Override
	public List<ProductV3> doWork(Context context, GartetorDBHelper databaseHelper) throws MusicPlayAlongAPIException {
		List<ProductV3> result = null;
		
		RuntimeExceptionDao<ProductV3, String> productDao = databaseHelper.getProductDao();
		QueryBuilder<ProductV3, String> queryBuilder = productDao.queryBuilder();
		try {
			queryBuilder.where().eq("prod_need_redownload", true).and()
			.eq("prod_status", ProductV3.PRODUCT_STATUS_IN_DEVICE).and()
			.eq("prod_type", "1");

			result = queryBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return result;
	}

}
