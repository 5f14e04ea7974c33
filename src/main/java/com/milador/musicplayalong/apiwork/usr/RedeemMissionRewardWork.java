/*
 * Redeems a mission reward. beforeCallApi sends a single id as MissionMID. When data comes back,
 * onCalled forces sync task 1 and refreshes part of the user's products before returning the
 * missions. A null response or null data returns null with no refresh.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.app.datasync.MiladorDataSyncHelper;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.PackedMissions;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class RedeemMissionRewardWork implements ApiWorkV3<PackedMissions> {
	private String[] missionIds;
	
	public RedeemMissionRewardWork() {}
	
	public RedeemMissionRewardWork(String[] missionIds) {
		this.missionIds = missionIds;
	}

	@Override
	public void beforeCallApi(Context context, RestAPIConfig config, Map<String, Object> params) throws Exception {
		config.setEntityType(new TypeToken<PackedData<PackedMissions>>() {}.getType());
		
		// Only the first id is sent, e.g. {"a","b"} sends "a"; a null or empty array sends no
		// MissionMID at all.
		if (missionIds != null && missionIds.length>0) {
			params.put("MissionMID", missionIds[0]);
		}
	}

	@Override
	public PackedMissions onCalled(Context context, PackedData<PackedMissions> result) throws Exception {
		if (result != null && result.getData() != null) {
			// Sync and the product refresh happen only after a response with data.
			MiladorDataSyncHelper.getInstance().forceStartingSyncTask(context, 1);
			AppModelManager.shared().updatePartOfUserProducts();
			
			return result.getData();
		}
		return null;
	}
}
