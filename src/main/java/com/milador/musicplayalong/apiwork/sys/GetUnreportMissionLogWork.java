/*
 * Reads every mission log not yet marked as reported, sorted by ml_sequence ascending so callers
 * receive them oldest sequence first.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.api.DataWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.MissionLog;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class GetUnreportMissionLogWork implements DataWorkV3<List<MissionLog>> {

    @Override
    public List<MissionLog> doWork(Context appContext, GartetorDBHelper dbHelper) throws MusicPlayAlongAPIException {
        RuntimeExceptionDao<MissionLog, Integer> missionLogDao = dbHelper.getMissionLogDao();
        QueryBuilder<MissionLog, Integer> missionLogQB = missionLogDao.queryBuilder();
        try {
            // ml_reported false selects the unsent logs; an SQLException is printed and the method
            // returns null rather than an empty list, so callers must check for null.
            missionLogQB.where().eq("ml_reported", false);
            missionLogQB.orderBy("ml_sequence", true);
            return missionLogQB.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

}
