/*
 * Requests details for several products in one API call and refreshes them in the local cache.
 * preExecute joins the ids into one comma list and attaches the saved token when there is one.
 * onExecuted loads the cached rows for the returned ids with one IN query and lets ProductUpdater
 * merge each cached row into the matching new product. It also fills missing instrument icons for
 * singles, then passes the whole list to ProductUpdater.bulkCacheToDatabase and returns the
 * response list.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MiladorAPIExecutionHandler;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductUpdater;
import com.milador.musicplayalong.common.appmodel.entity3.PlayerInstrumentTable;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ProductDetailWork implements MiladorAPIExecutionHandler<PackedData<List<ProductV3>>, List<ProductV3>> {

	/**
	 * A null array is sent as an empty ProductIDs string.
	 */
	private String[] ids;

	public ProductDetailWork(String[] ids) {
		this.ids = ids;
	}

	@Override
	public void preExecute(Context context, MiladorAPIExecutor executor) throws Exception {
		executor.setEntityType(new TypeToken<PackedData<List<ProductV3>>>() {
		}.getType());
		
		SharedPrefManager spm = SharedPrefManager.shared();
		// A token is set only when the shared preferences exist and hold a non-empty token id.
		if (spm != null && !TextUtils.isEmpty(spm.getTokenId())) {
			executor.setToken(spm.getTokenId());
		}

		StringBuilder ids = new StringBuilder();
		if (this.ids != null) {
			for (int i = 0; i < this.ids.length; i++) {
				// For example, ids {"a","b","c"} become "a,b,c".
				if (i == 0) {
					ids.append(this.ids[i]);
				} else {
					ids.append(",").append(this.ids[i]); //$NON-NLS-1$
				}
			}
		}

		Map<String, Object> apiparams = new Hashtable<String, Object>();
		apiparams.put("ProductIDs", ids.toString()); //$NON-NLS-1$
		executor.setJsonParameters(apiparams);
	}

	@Override
	public void handleError(Context context, MusicPlayAlongAPIException exception) {
	}

	@Override
	public List<ProductV3> onExecuted(Context context, PackedData<List<ProductV3>> packData) throws Exception {
		if (packData != null) {
			List<ProductV3> data = packData.getData();
			
			GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
			List<String> productIds = new ArrayList<String>();
			// Null entries are skipped when collecting the ids for the IN query.
			for (ProductV3 p : data) {
				if (p == null) {
					continue;
				}
				productIds.add(p.getProductId());
			}

			RuntimeExceptionDao<ProductV3, String> productDao = dbHelper.getProductDao();
			RuntimeExceptionDao<PlayerInstrumentTable, String> playerInstrumentDao = dbHelper.getPlayerInstrumentDao();
			
			QueryBuilder<ProductV3, String> queryBuilder = productDao.queryBuilder();
			queryBuilder.where().in("prod_id", productIds);
			PreparedQuery<ProductV3> query = queryBuilder.prepare();
			List<ProductV3> cachedProducts = productDao.query(query);
			
			ProductUpdater instance = ProductUpdater.obtain();
			
			for (ProductV3 p : data) {
				for (ProductV3 local : cachedProducts) {
					// The inner loop stops at the first cached row for which recoverDataToNew
					// returns true, so at most one cached row is merged into each new product.
					if (instance.recoverDataToNew(p, local)) {
						break;
					}
				}
				
				if (p.isSingle()) {
					// A missing solo icon is taken from the instrument named by the first entry of
					// getItemSoloArray, and a missing accompaniment icon from getItemAcc, only
					// when that instrument row exists.
					if (TextUtils.isEmpty(p.getSoloIcon()) && !TextUtils.isEmpty(p.getItemSolo())) {
						PlayerInstrumentTable instrument = playerInstrumentDao.queryForId(p.getItemSoloArray()[0]);
						if (instrument != null) {
							p.setSoloIcon(instrument.getFileUriString());
						}
					}
					if (TextUtils.isEmpty(p.getAccIcon()) && !TextUtils.isEmpty(p.getItemAcc())) {
						PlayerInstrumentTable instrument = playerInstrumentDao.queryForId(p.getItemAcc());
						if (instrument != null) {
							p.setAccIcon(instrument.getFileUriString());
						}
					}
				}
			}

			// All products are cached in one bulk call after every merge and icon lookup has
			// finished.
			instance.bulkCacheToDatabase(dbHelper, data);
			return data;
		} else {
			return null;
		}
	}

}
