/*
 * Marks one stored music store, looked up by its id, as the selected one and returns it. Before
 * that, every store returned by the "checked" = true query is set unselected and saved.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.api.DataWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.MusicStore;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.List;

public class UpdateSelectedStoreWork implements DataWorkV3<MusicStore> {

	private String selectedId;
	
	public UpdateSelectedStoreWork(String id) {
		selectedId = id;
	}
	
	@Override
	public MusicStore doWork(Context context, GartetorDBHelper dbHelper)
			throws MusicPlayAlongAPIException {
		
		// A null or empty id returns before any row is touched, so the current selection stays. An
		// unknown id instead clears the selection and returns null.
		if(TextUtils.isEmpty(selectedId)) return null;
		
		RuntimeExceptionDao<MusicStore, String> storeDao = dbHelper.getMusicStoreDao();
		
		List<MusicStore> selectedStore = storeDao.queryForEq("checked", true);
		for(MusicStore store : selectedStore) {
			if(store != null) {
				store.setSelected(false);
				storeDao.update(store);
			}
		}
		
		MusicStore store = storeDao.queryForId(selectedId);
		if(store != null) {
			store.setSelected(true);
			storeDao.update(store);
		}
		
		return store;
	}

}
