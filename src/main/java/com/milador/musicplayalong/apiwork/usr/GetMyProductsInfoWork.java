/*
 * Builds a PackedMyProductsInfo summary for the user's "my products" screen from three sources.
 * The purchased and favorite counts come from SharedPrefManager, where MyProductsInfoWork caches
 * them after a successful API call. The downloaded count comes from a count query on local product
 * rows. The playlist list is filled by running GetAllPlaylistWork2 synchronously through a nested
 * LocalDataExecutor.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.UsrProductSyncManager;
import com.milador.musicplayalong.common.appmodel.background.usr.product.GetAllPlaylistWork2;
import com.milador.musicplayalong.common.appmodel.entity3.PackedMyProductsInfo;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.List;

public class GetMyProductsInfoWork implements DatabaseExecutionHandler<PackedMyProductsInfo>{

	@Override
	public void preExecute(Context context, LocalDataExecutor executor)
			throws Exception {
		
	}

	@Override
	public PackedMyProductsInfo onExecuted(Context context, OrmLiteSqliteOpenHelper helper)
			throws Exception {
		PackedMyProductsInfo info = new PackedMyProductsInfo();
		SharedPrefManager manager = SharedPrefManager.shared();
		// These counts are only as fresh as the last successful MyProductsInfoWork response, which
		// writes the same two preference values.
		info.setPurchasedProductCount(manager.getMyProductListCount());
		info.setFavoriteProductCount(manager.getFavoriteCount());
		
		//----[ 取得已下載產品數 ]----
		GartetorDBHelper databaseHelper = GartetorDBHelper.getDatabaseHelper(context);
		RuntimeExceptionDao<ProductV3, String> productDao = databaseHelper.getProductDao();
		QueryBuilder<ProductV3, String> productBuilder = productDao.queryBuilder();
		// With setCountOf(true), countOf() issues a COUNT query over products of type "1" that are
		// in the device state; the long result is cast to int.
		productBuilder.setCountOf(true);
		productBuilder.where().eq("prod_type", "1")
			.and().eq("prod_status", ProductV3.PRODUCT_STATUS_IN_DEVICE);
		info.setMyDownloadedProductCount((int)productBuilder.countOf());
		
		//----[  取得 User's PlayList	 ]----
		UsrProductSyncManager syncManager = UsrProductSyncManager.shared();
		// If the sync manager has not been set up yet, it is initialised with the application
		// context so that the running-task check below can be made.
		if(syncManager == null){
			UsrProductSyncManager.init(context.getApplicationContext());
			syncManager = UsrProductSyncManager.shared();
		}
		
		// Playlists are read only while no user-playlist sync task is running. Otherwise, or if
		// the read returns null, the playlist list on info is left unset and the caller must
		// handle its absence.
		if(syncManager != null && !syncManager.userPlaylistSyncTaskIsRunning()){
			LocalDataExecutor dataExecutor = ExecutorUtils.dataExecutor(context);
			dataExecutor.setExecutionHandler(new GetAllPlaylistWork2());
			List<Playlist> playlist = (List<Playlist>) dataExecutor.execute();
			if(playlist != null)  info.setPlaylistList(playlist);
		}
		
		
		
		return info;
	}

	

	@Override
	public void handleError(Context context, MusicPlayAlongAPIException error) {
		
	}

}
