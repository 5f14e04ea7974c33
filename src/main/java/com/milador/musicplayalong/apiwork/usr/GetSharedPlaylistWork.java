/*
 * Returns the products of a shared playlist, filtered by the share id, the playlist id, or both,
 * whichever are non-empty. Distinct product ids are first read from shared_pl_product and sent as
 * bare ProductV3 stubs to ProductHelper.syncFeatchUserProductsIfNeed. Any products that call
 * reports back are passed to checkingProductsState. A raw join then returns full product rows in
 * splp_order order.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.api.DataWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.SharedPlaylistProductTable;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GetSharedPlaylistWork implements DataWorkV3<List<ProductV3>>{
	private String playlistId;
	private String sharedId;

	public GetSharedPlaylistWork(String playlistId,String sharedId) {
		this.playlistId = playlistId;
		this.sharedId = sharedId;
	}
	
	
	@Override
	public List<ProductV3> doWork(Context context, GartetorDBHelper databaseHelper) throws MusicPlayAlongAPIException {
		
		RuntimeExceptionDao<SharedPlaylistProductTable, String> dao2 = databaseHelper.getRuntimeExceptionDao(SharedPlaylistProductTable.class);
		QueryBuilder<SharedPlaylistProductTable, String> builder2 = dao2.queryBuilder();
		
		Where<SharedPlaylistProductTable, String > where = builder2.where();
		
		try {
			// With both ids set the filter is "splp_shared_id = sharedId AND splp_playlist_id =
			// playlistId"; with only one set, only that equality is applied.
			if(!TextUtils.isEmpty(sharedId)){
				where.eq("splp_shared_id", sharedId);
				if(!TextUtils.isEmpty(playlistId)){
					where.and();
					where.eq("splp_playlist_id", playlistId);
				}
			}
			else if(!TextUtils.isEmpty(playlistId)){
				where.eq("splp_playlist_id", playlistId);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// Grouping by product id makes each shared product appear once in the stub list, however
		// many times it occurs in the share.
		builder2.groupBy("splp_product_id");
		
		List<SharedPlaylistProductTable> productTable = null;
		List<ProductV3> products = new ArrayList<ProductV3>();
		
		try {
			productTable = builder2.query();

			if(productTable != null && !productTable.isEmpty()) {
				for(SharedPlaylistProductTable table : productTable) {
					ProductV3 product = new ProductV3();
					product.setProductId(table.getProductId());
					products.add(product);
				}
			}
				
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		if(!products.isEmpty()){
			ProductHelper productHelper = ProductHelper.obtain(context.getApplicationContext());
		
			// Unlike GetPlaylistWork, a MusicPlayAlongAPIException from the sync is not caught
			// here and propagates out of doWork, so the final query never runs in that case.
			List<ProductV3> needCheckingProducts = productHelper.syncFeatchUserProductsIfNeed(products);
		
			if(needCheckingProducts != null && !needCheckingProducts.isEmpty()){
				// State checking runs only when the sync helper returns a non-empty list of
				// products.
				productHelper.checkingProductsState(needCheckingProducts);
			}
		}
		
		RuntimeExceptionDao<ProductV3, String> productDao = databaseHelper.getProductDao();
		
		// Like the filter above, this query matches on whichever of sharedId and playlistId are
		// non-empty, bound in that order. The inner join drops products without a local product row.
		StringBuilder query = new StringBuilder();
		List<String> args = new ArrayList<String>();
		
		query.append("select ");
		query.append("product");
		query.append(".* from ");
		query.append("product");
		query.append(" inner join ");
		query.append("shared_pl_product");
		query.append(" on ");
		query.append("product");
		query.append(".");
		query.append("prod_id");
		query.append(" = ");
		query.append("shared_pl_product");
		query.append(".");
		query.append("splp_product_id");
		if(!TextUtils.isEmpty(sharedId)){
			query.append(" where ");
			query.append("shared_pl_product");
			query.append(".");
			query.append("splp_shared_id");
			query.append(" = ?");
			args.add(sharedId);
		}
		if(!TextUtils.isEmpty(playlistId)){
			query.append(args.isEmpty() ? " where " : " and ");
			query.append("shared_pl_product");
			query.append(".");
			query.append("splp_playlist_id");
			query.append(" = ?");
			args.add(playlistId);
		}
		query.append(" order by ");
		query.append("shared_pl_product");
		query.append(".");
		query.append("splp_order");
		
		// The args array has the same order as the placeholders appended above: sharedId first,
		// then playlistId.
		GenericRawResults<ProductV3> rawResults = productDao.queryRaw(query.toString(),productDao.getRawRowMapper(),args.toArray(new String[args.size()]));
		
		try {
			products = rawResults.getResults();
			rawResults.close();
			return products;
		} catch (SQLException | IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

}
