/*
 * Fetches the user's missions, after first reporting locally stored mission logs that are not yet
 * marked as reported. beforeCallApi queries the MissionLog table and, if rows exist, starts a
 * separate report request that uses SendMissionLogsWork as both its work and its payload adapter.
 * It then sets the reply type for the mission request, and onCalled unwraps the reply.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.api.ApiWorkerV3;
import com.milador.musicplayalong.apiwork.sys.SendMissionLogsWork;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.MissionLog;
import com.milador.musicplayalong.common.appmodel.entity3.PackedMissions;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class AllMissionWork implements ApiWorkV3<PackedMissions> {
    @Override
    public void beforeCallApi(Context context, RestAPIConfig config, Map<String, Object> jsonParamsMap) throws Exception {
        List<MissionLog> missionLogs = null;
        {
            GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context.getApplicationContext());
            QueryBuilder<MissionLog, Integer> queryBuilder = dbHelper.getMissionLogDao().queryBuilder();
            try {
                // Only rows whose ml_reported column is false are picked up.
                queryBuilder.where().eq("ml_reported", false);
                missionLogs = queryBuilder.query();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (missionLogs != null && !missionLogs.isEmpty()) {
            SendMissionLogsWork sendMissionLogsWork = new SendMissionLogsWork(missionLogs);
            // The report request uses the stored token id and the report-progress API id. It is
            // started from inside beforeCallApi, that is, before the mission list request itself
            // goes out.
            final ApiWorkerV3.Builder builder = new ApiWorkerV3.Builder(context);
            builder.setTokenId(SharedPrefManager.shared().getTokenId())
                    .setApiId(R.string.api_usr_report_mission_progress)
                    .setApiWork(sendMissionLogsWork)
                    .setPayloadCreateAdapter(sendMissionLogsWork);
            builder.build().call();
        }
        // The type is set after the report step, so it applies whether or not any logs were sent.
        config.setEntityType(new TypeToken<PackedData<PackedMissions>>() {
        }.getType());
    }

    @Override
    public PackedMissions onCalled(Context context, PackedData<PackedMissions> data) throws Exception {
        if (data != null) {
            return data.getData();
        }
        return null;
    }
}
