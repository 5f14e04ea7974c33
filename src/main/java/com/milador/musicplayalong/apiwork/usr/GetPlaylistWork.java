/*
 * Loads one playlist by id and, unless the simple mode is set, attaches its products in playlist
 * order. The playlist row is read by primary key. Its distinct product ids are turned into bare
 * ProductV3 stubs and passed to ProductHelper.syncFeatchUserProductsIfNeed. After that, a raw join
 * of product and play_list_product fetches the full rows. Set setSimplePlaylist before the
 * executor runs onExecuted, because the flag is read only there.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GetPlaylistWork implements DatabaseExecutionHandler<Playlist>{

	private String playlistId;
	/**
	 * When true, onExecuted returns the playlist row alone, with no product sync and no product
	 * list attached.
	 */
	private boolean simplePlaylist;
	
	public GetPlaylistWork(String playlistId) {
		this.playlistId = playlistId;
	}
	
	public void setSimplePlaylist(boolean simplePlaylist){
		this.simplePlaylist = simplePlaylist; 
	}
	
	
	@Override
	public void preExecute(Context context, LocalDataExecutor executor) throws Exception {
	}

	@Override
	public Playlist onExecuted(Context context, OrmLiteSqliteOpenHelper helper) throws Exception {
		// A null or empty id returns null without touching the database; an id with no matching
		// row also yields null below.
		if(TextUtils.isEmpty(playlistId)) return null;
		GartetorDBHelper databaseHelper = (GartetorDBHelper)helper;
		RuntimeExceptionDao<Playlist, String> dao = databaseHelper.getPlaylistDao();
		Playlist result = dao.queryForId(playlistId);

		if(result != null) {
			RuntimeExceptionDao<PlaylistProductTable, String> dao2 = databaseHelper.getPlaylistProductDao();
			
			// Products are loaded only in the full mode; the playlist is returned either way.
			if(!simplePlaylist){
				QueryBuilder<PlaylistProductTable, String> builder2 = dao2.queryBuilder();
				try {
					builder2.where().eq("plp_playlist_id", result.getId());
					// Grouping by product id collapses repeated entries, so a product listed twice
					// in the playlist yields one stub for the sync step.
					builder2.groupBy("plp_product_id");
					List<PlaylistProductTable> productTable = builder2.query();
					if(productTable != null){
						ProductHelper productHelper = ProductHelper.obtain(context);
						List<ProductV3> products = new ArrayList<ProductV3>();
						for(PlaylistProductTable table : productTable) {
							// Each stub carries only the product id, which is all the sync helper
							// receives from this method.
							ProductV3 product = new ProductV3();
							product.setProductId(table.getProductId());
							products.add(product);
						}
						
						try {
							productHelper.syncFeatchUserProductsIfNeed(products);
						} catch (MusicPlayAlongAPIException e) {
							e.printStackTrace();
						}
					}
					
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
					
				RuntimeExceptionDao<ProductV3, String> productDao = databaseHelper.getProductDao();
		
				StringBuilder query = new StringBuilder();
		
				query.append("select ");
				query.append("product");
				query.append(".* from ");
				query.append("product");
				query.append(" inner join ");
				query.append("play_list_product");
				query.append(" on ");
				query.append("product");
				query.append(".");
				query.append("prod_id");
				query.append(" = ");
				query.append("play_list_product");
				query.append(".");
				query.append("plp_product_id");
				query.append(" and ");
				query.append("play_list_product");
				query.append(".");
				query.append("plp_playlist_id");
				// The single placeholder is bound to playlistId through the queryRaw arguments.
				// The inner join leaves out playlist entries that have no matching product row.
				query.append(" = ? ");
				query.append(" order by ");
				query.append("play_list_product");
				query.append(".");
				// This join is not grouped, so a product placed twice in the playlist appears
				// twice in the list, once per plp_order position. If reading the results throws,
				// the playlist is returned without a list.
				query.append("plp_order");
		
				GenericRawResults<ProductV3> rawResults = productDao.queryRaw(query.toString(),productDao.getRawRowMapper(),playlistId);
		
				List<ProductV3> products = null;
				try {
					if(rawResults != null) {
						products = rawResults.getResults();
						rawResults.close();
						result.setList(products);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}

	@Override
	public void handleError(Context context, MusicPlayAlongAPIException error) {
	}

}
