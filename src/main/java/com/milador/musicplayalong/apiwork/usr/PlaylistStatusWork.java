/*
 * Recomputes one stored playlist's status from its products and their download rows, and writes it
 * back only when it changes. onExecuted loads the playlist by id and builds two lists: download
 * statuses from a raw left join, and products resolved through ProductHelper. It then tests the
 * cases in a fixed priority: any product in store or free gives 0, any in history gives 1, all
 * downloading gives 2, all downloaded gives 4, and anything else gives 1. A PlaylistResult is
 * returned only when the status differed and the update touched a row; every other path returns
 * null.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistResult;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.ArrayList;
import java.util.List;

public class PlaylistStatusWork implements DatabaseExecutionHandler<PlaylistResult> {
	private String playlistId;
	
	public PlaylistStatusWork(String playlistId) {
		this.playlistId = playlistId;
	}

	@Override
	public void preExecute(Context context, LocalDataExecutor executor) throws Exception {}

	@Override
	public PlaylistResult onExecuted(Context context, OrmLiteSqliteOpenHelper helper) throws Exception {
		// A null or empty id skips all work and falls through to the final null.
		if (!TextUtils.isEmpty(playlistId)) {
			GartetorDBHelper dbhelper = GartetorDBHelper.getDatabaseHelper(context);
			RuntimeExceptionDao<Playlist, String> playlistDao = dbhelper.getPlaylistDao();
			Playlist playlist = playlistDao.queryForId(playlistId);
			if (playlist == null) {
				return null;
			}
			// Modify time is stored in whole seconds, e.g. 1,700,000,000,123 ms becomes
			// 1,700,000,000.
			long current = System.currentTimeMillis()/DateUtils.SECOND_IN_MILLIS;
			
			List<Integer> statusList = getPlaylistDownloadStatus(dbhelper, playlistId);
			List<ProductV3> products = getPlaylistProductList(context, dbhelper);
			// Branch order sets priority: a playlist with one in-store product and the rest fully
			// downloaded still gets status 0.
			if (products != null && hasProductInStore(products)) {
				// 有產品還在商店裡
				if (playlist.getStatus()!=0) {
					playlist.setStatus(0);
					playlist.setModifyDateTime(current);
					if (playlistDao.update(playlist)>0) {
						PlaylistResult result = new PlaylistResult();
						// Position is order minus one, so a playlist with order 1 reports position
						// 0.
						result.setPosition(playlist.getOrder()-1);
						result.setPlaylist(playlist);
						
						return result;
					}
				}
			}
			else if (products != null && hasProductInHistory(products)) {
				// 有產品在歷史紀錄裡
				if (playlist.getStatus()!=1) {
					playlist.setStatus(1);
					playlist.setModifyDateTime(current);
					if (playlistDao.update(playlist)>0) {
						PlaylistResult result = new PlaylistResult();
						result.setPosition(playlist.getOrder()-1);
						result.setPlaylist(playlist);
						
						return result;
					}
				}
			}
			else if (statusList != null && allProductsDownloading(statusList)) {
				// 全部都在下載中
				if (playlist.getStatus() != 2) {
					playlist.setStatus(2);
					playlist.setModifyDateTime(current);
					if (playlistDao.update(playlist)>0) {
						PlaylistResult result = new PlaylistResult();
						result.setPosition(playlist.getOrder()-1);
						result.setPlaylist(playlist);
						
						return result;
					}
				}
			}
			else if (statusList != null && allProductsDownloaded(statusList)) {
				// 全部都已下載完成
				if (playlist.getStatus() != 4) {
					playlist.setStatus(4);
					playlist.setModifyDateTime(current);
					if (playlistDao.update(playlist)>0) {
						PlaylistResult result = new PlaylistResult();
						result.setPosition(playlist.getOrder()-1);
						result.setPlaylist(playlist);
						
						return result;
					}
				}
			}
			else {
				// 其他情況都視為歷史紀錄
				if (playlist.getStatus()!=1) {
					playlist.setStatus(1);
					playlist.setModifyDateTime(current);
					if (playlistDao.update(playlist)>0) {
						PlaylistResult result = new PlaylistResult();
						result.setPosition(playlist.getOrder()-1);
						result.setPlaylist(playlist);
						
						return result;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * True only when not every status is 3 and none is 0, 4, 5 or 6. For example [1,2,3] gives
	 * true, [3,3] gives false and [1,0] gives false.
	 */
	private boolean allProductsDownloading(List<Integer> statusList) {
		// 排除掉allProductsDownloaded()
		// 只要有一個狀態是0、4、5或6,則為false
		if (allProductsDownloaded(statusList)) {
			return false;
		}
		else {
			for (int status : statusList) {
				if (status==0 
						|| status==4
						|| status==5
						|| status==6) 
				{
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * Returns true for an empty list, since no element fails the check.
	 */
	private boolean allProductsDownloaded(List<Integer> statusList) {
		for (int status : statusList) {
			if (status != 3) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Null products are skipped, so null entries from getPlaylistProductList never match.
	 */
	private boolean hasProductInStore(List<ProductV3> products) {
		if (products != null) {
			for (ProductV3 product : products) {
				if (product != null) {
					if (product.getStatus()==ProductV3.PRODUCT_STATUS_IN_STORE ||
						product.getStatus() ==ProductV3.PRODUCT_STATUS_FREE){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Only called after the caller has checked products for null; null entries are skipped.
	 */
	private boolean hasProductInHistory(List<ProductV3> products) {
		for (ProductV3 product : products) {
			if (product != null) {
				if (product.getStatus()==ProductV3.PRODUCT_STATUS_IN_HISTORY){
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void handleError(Context context, MusicPlayAlongAPIException e) {
	}
	
	/**
	 * The left join yields one row per playlist_product entry. When dl_status cannot be read, the
	 * catch records 0, which makes both allProductsDownloading and allProductsDownloaded false.
	 */
	private List<Integer> getPlaylistDownloadStatus(GartetorDBHelper dbhelper, String playlistId) {
		List<Integer> statusList = new ArrayList<Integer>();
		
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		if (db != null && db.isOpen()) {
			StringBuilder builder = new StringBuilder();
			builder.append("select ");
			builder.append("downloading_product").append(".").append("dl_product_id").append(",");
			builder.append("downloading_product").append(".").append("dl_status");
			builder.append(" from ").append("play_list_product");
			builder.append(" left join ").append("downloading_product");
			builder.append(" on ").append("play_list_product").append(".").append("plp_product_id");
			builder.append(" = ").append("downloading_product").append(".").append("dl_product_id");
			builder.append(" where ").append("play_list_product").append(".").append("plp_playlist_id").append(" = ?");
			
			db.beginTransaction();
			Cursor cs = db.rawQuery(builder.toString(), new String[]{ playlistId });
			if (cs != null) {
				try {
					while (cs.moveToNext()) {
						try {
							int status = cs.getInt(cs.getColumnIndexOrThrow("dl_status"));
							statusList.add(status);
						}
						catch (Exception e) {
							statusList.add(0);
						}
					}
				}
				finally {
					// Closing in finally releases the cursor even if reading a row throws outside
					// the inner catch.
					cs.close();
				}
			}
			
			db.endTransaction();
		}
		
		return statusList;
	}
	
	private List<ProductV3> getPlaylistProductList(Context context, GartetorDBHelper dbhelper) {
		// One PlaylistProductTable row per product in this playlist, matched on plp_playlist_id.
		List<PlaylistProductTable> list = dbhelper.getPlaylistProductDao().queryForEq("plp_playlist_id", playlistId);
		if (list != null) {
			List<ProductV3> products = new ArrayList<ProductV3>();
			ProductHelper helper = ProductHelper.obtain(context.getApplicationContext());
			
			int listSize = list.size();
			for (int index = 0; index < listSize; index++) {
				PlaylistProductTable playlistProduct = list.get(index);
				if (playlistProduct != null) {
					// Each entry is added exactly as getPlayerProduct returns it; the has* checks
					// tolerate nulls.
					products.add(helper.getPlayerProduct(playlistProduct.getProductId()));
				}
			}
			
			return products;
		}
		else {
			return null;
		}
	}
}
