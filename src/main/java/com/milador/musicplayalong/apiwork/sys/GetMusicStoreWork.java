/*
 * Finds one music store record by trying sources in order until one matches. The order is: an
 * explicit id, the first row with checked true, the user's instrument, the user's instrument id,
 * then a fixed default id. A record found through any of the last three is marked selected and
 * written back before it is returned. The method returns null only when every step misses.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.common.appmodel.AppModelHelper;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.MusicStore;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.List;

public class GetMusicStoreWork implements DatabaseExecutionHandler<MusicStore> {
	/**
	 * Optional primary key that is tried first; when it is unset or empty, the lookup starts with
	 * the checked rows.
	 */
	private String storeId;
	
	/**
	 * Constructor
	 */
	public GetMusicStoreWork() {
		
	}
	
	/**
	 * 設定樂器ID
	 * @param storeId
	 */
	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	/*
	 * (non-Javadoc)
	 * @see com.milador.lib.model.DatabaseExecutionHandler#preExecute(android.content.Context, com.milador.lib.model.database.LocalDataExecutor)
	 */
	@Override
	public void preExecute(Context context, LocalDataExecutor localDataExecutor)
			throws Exception {

	}

	/*
	 * (non-Javadoc)
	 * @see com.milador.lib.model.DatabaseExecutionHandler#onExecuted(android.content.Context, com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper)
	 */
	@Override
	public MusicStore onExecuted(Context context, OrmLiteSqliteOpenHelper helper)
			throws Exception {
		MusicStore store = null;
		final GartetorDBHelper mDBHelper = (GartetorDBHelper)helper;
		RuntimeExceptionDao<MusicStore, String> storeDao = mDBHelper.getMusicStoreDao();
		
		// Case 1: 有傳入樂器ID直接搜尋
		if (!TextUtils.isEmpty(storeId))
			store = storeDao.queryForId(storeId);
		
		// Case 2: 找不到有設定為選取狀態的樂器資料
		if (null == store) {
			// Several rows can be checked; the first one returned wins.
			List<MusicStore> musicStores = storeDao.queryForEq("checked", true);
			if (null != musicStores && !musicStores.isEmpty())
				store = musicStores.get(0);
		}
		
		// Case 3: 使用者 instrument
		if (null == store) {
			// The user comes from app-wide model state on the application context; a null user
			// skips this step.
			GartetorUser user = AppModelHelper.appModelHelper(context.getApplicationContext()).getUser();
			if ((null != user) && (!TextUtils.isEmpty(user.getInstrument()))) {
				store = storeDao.queryForId(user.getInstrument());
				if (null != store) {
					// Written back so the choice is stored in the table and not only on this
					// object.
					store.setSelected(true);
					storeDao.update(store);
				}
			}
		}
		
		// Case 3-1: 使用者 instrument id
		if (null == store) {
			GartetorUser user = AppModelHelper.appModelHelper(context.getApplicationContext()).getUser();
			if ((null != user) && (!TextUtils.isEmpty(user.getInstrumentId()))) {
				store = storeDao.queryForId(user.getInstrumentId());
				if (null != store) {
					store.setSelected(true);
					storeDao.update(store);
				}
			}
		}
		
		// Case 4: 找樂器資料中原始樂器的id
		if (null == store) {
			// The last resort uses a hardcoded id; if that row is absent, the method returns null.
			store = storeDao.queryForId("0004");
			if (null != store) {
				store.setSelected(true);
				storeDao.update(store);
			}
		}
		
		return store;
	}

	/*
	 * (non-Javadoc)
	 * @see com.milador.lib.model.DatabaseExecutionHandler#handleError(android.content.Context, com.milador.lib.model.api.MusicPlayAlongAPIException)
	 */
	@Override
	public void handleError(Context context, MusicPlayAlongAPIException de) {
		
	}

}
