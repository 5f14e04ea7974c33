/*
 * Buffers mission log entries added through addLog. When run as a data work, it inserts each
 * non-null entry into the mission log table and returns how many rows were created.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.api.DataWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.MissionLog;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.ArrayList;
import java.util.List;

public class LogMissionWork implements DataWorkV3<Integer> {

	private List<MissionLog> missionLogs = new ArrayList<MissionLog>();

	public boolean addLog(MissionLog missionLog) {
		return this.missionLogs.add(missionLog);
	}

	@Override
	public Integer doWork(Context context, GartetorDBHelper helper)
			throws MusicPlayAlongAPIException {

		Integer count = 0;
		if (!this.missionLogs.isEmpty()) {
			RuntimeExceptionDao<MissionLog, Integer> missionLogDao = helper.getMissionLogDao();
		
			for (MissionLog m : this.missionLogs) {
				if (m != null) {
					// create returns the number of rows inserted, so the sum counts rows actually
					// written. Null entries are skipped, and the buffer is not cleared after
					// writing, so running the work twice inserts the same entries again.
					count += missionLogDao.create(m);
				}
			}
		} else {
			count = new Integer(0);
		}

		return count;
	}

}
