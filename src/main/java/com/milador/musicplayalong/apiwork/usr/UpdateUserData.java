/*
 * Saves a user entity received from the server into the local user table and, when it is the
 * signed-in account, into shared preferences. The constructor keeps the entity, and onExecuted,
 * called with the database helper, does both writes and returns the same instance. preExecute and
 * handleError do nothing.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;

public class UpdateUserData  implements DatabaseExecutionHandler<GartetorUser> {
	/**
	 * Stays null when the constructor gets null, and onExecuted then returns null without touching
	 * storage.
	 */
	private GartetorUser src = null;
	public UpdateUserData(GartetorUser src){
		if(null != src){
			this.src = src;
		}
	}
	@Override
	public void preExecute(Context context,LocalDataExecutor executor) throws Exception{

	}
	@Override
	public GartetorUser onExecuted(Context context,
			OrmLiteSqliteOpenHelper databaseHelper) throws Exception {
		GartetorDBHelper dbHelper = (GartetorDBHelper)databaseHelper;
		RuntimeExceptionDao<GartetorUser, String> userDao = dbHelper.getUserDao();
		GartetorUser dest = src;
		if(null != dest){
			// The DAO update is keyed by the user id, so an entity without one is not written. The
			// preference check below cannot match a non-empty stored id for such an entity either.
			if(!TextUtils.isEmpty(dest.getUserId())){
				// Both JSON conversions run before update, so the row is written from the entity's
				// state after conversion.
				dest.convertLoginDevicesToJson();
				dest.convertMemberBindingToJson();
				userDao.update(dest);
			}
			SharedPrefManager preferenceManager = SharedPrefManager.shared();
			String userUid = preferenceManager.getUserId();
			// Only the signed-in user's preferences are refreshed; saving another member's data
			// leaves them unchanged.
			if(!TextUtils.isEmpty(userUid) && TextUtils.equals(userUid, dest.getUserId())){
				preferenceManager.updateUserPreference(dest);
			}
		}
		return dest;
	}
	@Override
	public void handleError(Context context, MusicPlayAlongAPIException e) {

	}

}
