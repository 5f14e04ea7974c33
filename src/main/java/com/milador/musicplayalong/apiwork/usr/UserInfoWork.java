/*
 * Fetches a user profile, either the signed-in account's or another member's chosen by setUserId.
 * With a member id, preExecute sends MemberNo and onExecuted returns the parsed user untouched.
 * Without one, preExecute sends the device name, and onExecuted saves the user to preferences,
 * stores any bonus reward, keeps an earlier bonus id, sends an analytics event when tracked values
 * changed, and updates or creates the local row. setUserId has to be called before the request
 * runs, because both methods read the same field.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MiladorAPIExecutionHandler;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.AnalyticManager;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.Reward;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class UserInfoWork implements MiladorAPIExecutionHandler<PackedData<GartetorUser>, GartetorUser> {


	/**
	 * A null or empty value means the signed-in account; any other value is sent as the member
	 * number.
	 */
	private String anotherUid;

	public void setUserId(String userId){
		this.anotherUid = userId;
	}

	@Override
	public GartetorUser onExecuted(Context paramContext, PackedData<GartetorUser> packedData) throws Exception {
		Context context = paramContext;
		if (null == packedData || null == packedData.getData()) {
			return null;
		}

		// Only the signed-in account is written locally; another member's profile is returned as
		// parsed.
		if (TextUtils.isEmpty(anotherUid)) {
			SharedPrefManager preferenceManager = SharedPrefManager.shared();
			preferenceManager.updateUserPreference(packedData.getData());

			GartetorUser user = packedData.getData();

			if (null != user) {
				user.convertLoginDevicesToJson();
				user.convertMemberBindingToJson();
			}


			GartetorDBHelper databaseHelper = GartetorDBHelper.getDatabaseHelper(context);
			RuntimeExceptionDao<GartetorUser, String> userDao = databaseHelper.getUserDao();
			// The stored row is read before any write, so the trace comparison below sees the
			// values saved by the last sync.
			GartetorUser oldUser = userDao.queryForId(user.getUserId());

			Reward reward = user.getBonus();
			// A reward with content is stored unchecked, with create, modify and expire dates all
			// set to now, and its id becomes the user's bonus id. If there is no such reward, an
			// existing non-negative bonus id is kept: a stored bonus 5 stays 5 when the server
			// sends none.
			if(reward != null && !TextUtils.isEmpty(reward.getContent())) {
				RuntimeExceptionDao<Reward, Integer> rewardDao = databaseHelper.getRewardDao();
				reward.setChecked(false);
				Date now = new Date(System.currentTimeMillis());
				reward.setCreateDate(now);
				reward.setModifyDate(now);
				reward.setExpireDate(now);
				user.setBonusId(rewardDao.createIfNotExists(reward).getRewordId());
			}else if (oldUser != null && oldUser.getBonusId() >= 0){
				user.setBonusId(oldUser.getBonusId());
			}

			if (oldUser != null) {
				//判斷有無異動放入trace欄位要更新
				if(!TextUtils.isEmpty(user.getUserId4Trace())){
					// A difference in any of the six trace values sends one analytics event.
					// Matching values send nothing, and an empty trace user id skips the
					// comparison.
					if (!TextUtils.equals(oldUser.getUserId4Trace(), user.getUserId4Trace()) ||
							!TextUtils.equals(oldUser.getCategory4Trace(), user.getCategory4Trace()) ||
							!TextUtils.equals(oldUser.getUserInstrument4Trace(), user.getUserInstrument4Trace()) ||
							oldUser.getCreditCount4Trace() != user.getCreditCount4Trace() ||
							oldUser.getSingleCount4Trace() != user.getSingleCount4Trace() ||
							oldUser.getPackagedCount4Trace() != user.getPackagedCount4Trace()) {
						AnalyticManager.shared().sendGrowingioCS(user);
					}
				}


				// An existing row is updated and a new user is inserted, so the table holds one
				// row per user id.
				userDao.update(user);
			}else {
				userDao.createIfNotExists(user);
			}

			user.setRoleInfo(packedData.getData().getRoleInfo());
			return user;
		} else {
			return packedData.getData();
		}
	}

	@Override
	public void preExecute(Context context, MiladorAPIExecutor executor)
			throws Exception {
		Type returnType = new TypeToken<PackedData<GartetorUser>>() {
		}.getType();
		executor.setEntityType(returnType);
		// Hashtable throws on null values, so the device name or member id put here must not be
		// null.
		Map<String, Object> params = new Hashtable<String, Object>();

		if (!TextUtils.isEmpty(anotherUid)) {
			params.put("MemberNo", anotherUid);
		} else {
			params.put("DeviceName", AppUtils.getDeviceName());
		}
		executor.setJsonParameters(params);

	}


	@Override
	public void handleError(Context context, MusicPlayAlongAPIException e) {

	}


}
