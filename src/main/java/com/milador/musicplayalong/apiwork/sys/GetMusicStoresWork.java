/*
 * Returns every music store row from the local database in a single DAO call, with no filter or
 * order; the context is not used.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.api.DataWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.MusicStore;

import java.util.List;

public class GetMusicStoresWork implements DataWorkV3<List<MusicStore>> {
	
	public GetMusicStoresWork() {
		
	}
	/*
	 * (non-Javadoc)
	 * @see com.milador.musicplayalong.api.DataWorkV3#doWork(android.content.Context, com.milador.musicplayalong.common.appmodel.GartetorDBHelper)
	 */
	@Override
	public List<MusicStore> doWork(Context context, GartetorDBHelper dbHelper)
			throws MusicPlayAlongAPIException {
		// An empty table gives an empty list from the DAO, not null.
		return dbHelper.getMusicStoreDao().queryForAll();
	}

}
