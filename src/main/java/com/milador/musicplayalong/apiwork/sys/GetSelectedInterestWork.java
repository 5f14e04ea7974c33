/*
 * Returns the user interest rows whose checked column is true, read through the helper's DAO in a
 * single call; the context is not used.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.api.DataWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.UserInterest;

import java.util.List;

public class GetSelectedInterestWork implements DataWorkV3<List<UserInterest>> {

	/*
	 * (non-Javadoc)
	 * @see com.milador.musicplayalong.api.DataWorkV3#doWork(android.content.Context, com.milador.musicplayalong.common.appmodel.GartetorDBHelper)
	 */
	@Override
	public List<UserInterest> doWork(Context context, GartetorDBHelper dbHelper)
			throws MusicPlayAlongAPIException {
		// The filter is an exact equality match on the checked column, so rows holding any other
		// value are left out.
		return dbHelper.getUserInterestDao().queryForEq("checked", true);
	}

}
