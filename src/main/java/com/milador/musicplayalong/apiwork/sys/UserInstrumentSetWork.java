/*
 * Stores the member instrument list from an API response. beforeCallApi sets the generic response
 * type for parsing. onCalled passes the payload to onUserInstrument and then returns that same
 * payload. onUserInstrument first saves the package's update time under the id "MemberIns" through
 * ApiUpdateTimeHelper. It then converts each instrument into a UserInstrumentTable row and either
 * inserts it or replaces the stored row with the same id.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ApiUpdateTime;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorInstrument;
import com.milador.musicplayalong.common.appmodel.entity3.PackedInstrument;
import com.milador.musicplayalong.common.appmodel.entity3.UserInstrumentTable;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UserInstrumentSetWork implements ApiWorkV3<PackedInstrument> {

	@Override
	public void beforeCallApi(Context context, RestAPIConfig config,
			Map<String, Object> properties) throws Exception {
		config.setEntityType(new TypeToken<PackedData<PackedInstrument>>() {}.getType());
	}

	@Override
	public PackedInstrument onCalled(Context context, PackedData<PackedInstrument> data)
			throws Exception {
		
		if(data != null && data.getData() != null) {
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
			onUserInstrument(context, data.getData(), dateFormat);
			return data.getData();
			
		}
		
		return null;
	}

	/**
	 * Returns the incoming instrument list itself, not the converted rows; null entries in it are
	 * skipped.
	 */
	List<GartetorInstrument> onUserInstrument(Context context, PackedInstrument packedInst, SimpleDateFormat dateFormat) throws Exception {

		ApiUpdateTime updateTime = new ApiUpdateTime();
		// This uses the date-time conversion, unlike the date-only one in the test category and
		// test level handlers.
		updateTime.setLastTime(new Date(GartetorUtils.dateConvertToDateTimeLong(context, packedInst.getUpdateTime())));
		updateTime.setApiId("MemberIns");
		ApiUpdateTimeHelper.insertOrUpdateTime(context, updateTime);
		RuntimeExceptionDao<UserInstrumentTable, String> userDao = GartetorDBHelper.getDatabaseHelper(context).getUserInstrumentDao();
		List<GartetorInstrument> insts = packedInst.getDataList();
		
		for(GartetorInstrument inst : insts) {
			
			if(inst != null) {
				UserInstrumentTable oldInst = null;
				UserInstrumentTable newInst = GartetorInstrumentConverter.preparesUserData(inst);
				oldInst = userDao.queryForId(newInst.getId());
				
				if(oldInst == null) {					
					userDao.createIfNotExists(newInst);
				} else {
					// Copies the stored selection flag onto the fresh row, so a refresh from the
					// server does not reset what the user picked.
					newInst.setSelected(oldInst.isSelected());
					userDao.update(newInst);
				}
			}
		}
		
		return insts;
	}
	
}
