/*
 * Uploads a list of mission logs and marks them as reported once a reply arrives. The request body
 * comes from onCreatePayload, which turns the logs into a JSON array of PlayerMissionLog with
 * formatted start and end times; beforeCallApi only sets the response type. onCalled then flags
 * each sent log as reported with one shared timestamp and updates it through the MissionLog DAO.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.api.GartetorBaseApiV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.MissionLog;
import com.milador.musicplayalong.common.appmodel.entity3.PackedMissions;
import com.milador.musicplayalong.common.appmodel.entity3.PlayerMissionLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SendMissionLogsWork implements ApiWorkV3<PackedMissions>, GartetorBaseApiV3.PayloadCreateAdapter {
	private List<MissionLog> sendingLogs;

	public SendMissionLogsWork(List<MissionLog> sendingLogs) {
		this.sendingLogs = sendingLogs;
	}

	/**
	 * With this constructor sendingLogs is null, so the payload is null and onCalled updates no
	 * rows.
	 */
	public SendMissionLogsWork() {
	}

	@Override
	public void beforeCallApi(Context context, RestAPIConfig config, Map<String, Object> params) throws Exception {
		config.setEntityType(new TypeToken<PackedData<PackedMissions>>() { }.getType());
	}

	public String getParams(List<MissionLog> sendingLogs, Context context) {
		if (sendingLogs == null || sendingLogs.isEmpty()) {
			return null;
		}
		// Each log is written to the same index it has in the list, so the JSON array keeps the
		// list's order.
		PlayerMissionLog[] playerMissionLogs = new PlayerMissionLog[sendingLogs.size()];
		MissionLog log;
		SimpleDateFormat sdf = null;
		// Millisecond times are turned into Date and formatted as yyyy/MM/dd HH:mm:ss in the
		// device's default time zone. The locale only switches between debuggable and release
		// builds.
		if (AppUtils.isDebuggable(context.getApplicationContext())) {
			sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN);
		} else {
			sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.UK);
		}
		for (int i = 0; i < playerMissionLogs.length; i++) {
			log = sendingLogs.get(i);
			playerMissionLogs[i] = new PlayerMissionLog(log);
			playerMissionLogs[i].setStartTime(sdf.format(new Date(log.getStartTime())));
			playerMissionLogs[i].setEndTime(sdf.format(new Date(log.getEndTime())));
		}
		Gson gson = new GsonBuilder().create();
		return gson.toJson(playerMissionLogs);
	}

	@Override
	public PackedMissions onCalled(Context context, PackedData<PackedMissions> result) throws Exception {
		if (result != null) {
			if (sendingLogs != null) {
				RuntimeExceptionDao<MissionLog, Integer> dao = GartetorDBHelper.getDatabaseHelper(context).getMissionLogDao();
				// A single now value is taken before the loop, so every log in the batch gets the
				// same report time.
				long now = System.currentTimeMillis();
				for (MissionLog log : sendingLogs) {
					log.setReported(true);
					log.setReportTime(now);
					dao.update(log);
				}
			}

			return result.getData();
		}
		return null;
	}

	@Override
	public String onCreatePayload(Context context, String method, Map<String, Object> params, Map<String, String> headers) {
		return getParams(sendingLogs, context);
	}


}
