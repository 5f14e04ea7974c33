/*
 * Saves the member interest list from an API response into the local UserInterest table.
 * beforeCallApi sets the generic response type for parsing, and onCalled passes the payload to
 * onUserInterest. That method records the package's update time under "MemberCategory" through
 * ApiUpdateTimeHelper. Then, for each non-null interest, it looks up the stored row by interest id
 * and either creates the row or updates it.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ApiUpdateTime;
import com.milador.musicplayalong.common.appmodel.entity3.PackedUserInterest;
import com.milador.musicplayalong.common.appmodel.entity3.UserInterest;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UserInterestSetWork implements ApiWorkV3<PackedUserInterest> {

	public UserInterestSetWork() {
		super();
	}

	@Override
	public void beforeCallApi(Context context, RestAPIConfig config,
			Map<String, Object> properties) throws Exception {
		// The TypeToken keeps the generic argument that erasure would drop, so the parser builds a
		// PackedUserInterest inside the PackedData.
		config.setEntityType(new TypeToken<PackedData<PackedUserInterest>>() {}.getType());
	}

	@Override
	public PackedUserInterest onCalled(Context context, PackedData<PackedUserInterest> data)
			throws Exception {
		// Returns the payload itself, or null when the response or its payload is null.
		if(data != null && data.getData() != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
			onUserInterest(context, data.getData(), dateFormat);
			return data.getData();
		}
		return null;
	}

	/**
	 * Unlike the instrument handler, this stores the received UserInterest objects directly with
	 * no conversion step. The list it returns is the one the package holds.
	 */
	List<UserInterest> onUserInterest(Context context, PackedUserInterest packedInterest, SimpleDateFormat dateFormat) throws Exception {

		ApiUpdateTime updateTime = new ApiUpdateTime();
		updateTime.setLastTime(new Date(GartetorUtils.dateConvertToDateTimeLong(context, packedInterest.getUpdateTime())));
		updateTime.setApiId("MemberCategory");
		ApiUpdateTimeHelper.insertOrUpdateTime(context, updateTime);
		RuntimeExceptionDao<UserInterest, String> userDao = GartetorDBHelper.getDatabaseHelper(context).getUserInterestDao();
		List<UserInterest> interests = packedInterest.getDataList();
		
		for(UserInterest interest : interests) {
			
			if(interest != null) {
				UserInterest oldInterest = userDao.queryForId(interest.getInterestId());
				
				if(oldInterest == null) {					
					userDao.createIfNotExists(interest);
				} else {
					// The stored selection flag overrides whatever the server sent, so a user's
					// choice survives each refresh, while brand-new interests keep the value they
					// arrived with.
					interest.setSelected(oldInterest.isSelected());
					userDao.update(interest);
				}
			}
		}
		
		return interests;
	}
}
