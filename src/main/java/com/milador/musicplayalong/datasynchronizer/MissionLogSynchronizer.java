/*
 * Reports unsent mission logs to the server under task id 11. It first deletes logs already marked
 * ml_reported, then reads the unreported ones through DataWorkerV3 with GetUnreportMissionLogWork.
 * It posts those through ApiWorkerV3 with SendMissionLogsWork and the stored token. Success means
 * a non-null PackedMissions reply.
 */
package com.milador.musicplayalong.datasynchronizer;

import android.content.Context;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.api.ApiWorkerV3;
import com.milador.musicplayalong.api.DataWorkerV3;
import com.milador.musicplayalong.apiwork.sys.GetUnreportMissionLogWork;
import com.milador.musicplayalong.apiwork.sys.SendMissionLogsWork;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.MissionLog;
import com.milador.musicplayalong.common.appmodel.entity3.PackedMissions;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;

public class MissionLogSynchronizer extends SimpleRemoteDataSynchronizer
{
	public MissionLogSynchronizer()
	{
		this(11);
	}

	private MissionLogSynchronizer(int taskId)
	{
		super(taskId);
	}

	@Override
	public int doSyncData(Context context)
	{
		PackedMissions pm;

		GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
		RuntimeExceptionDao<MissionLog, Integer> missionLogDao = dbHelper.getMissionLogDao();

		DeleteBuilder<MissionLog, Integer> deleteBuilder = missionLogDao.deleteBuilder();

		try
		{
			// Clearing the reported rows before the read leaves the local table holding only logs
			// still waiting to be sent. A failure here is printed and the sync carries on.
			deleteBuilder.where().eq("ml_reported", true);

			deleteBuilder.delete();
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}

		DataWorkerV3.Builder builder = new DataWorkerV3.Builder<List<MissionLog>>(context);
		builder.setWork(new GetUnreportMissionLogWork());
		DataWorkerV3<List<MissionLog>> dataWorker = builder.build();

		List<MissionLog> logList = null;

		try
		{
			logList = dataWorker.call();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// No unreported logs, or a failed read, ends in ID_SYNC_FAILURE, so an empty queue is
		// reported as a failed run.
		if(logList != null && !logList.isEmpty())
		{
			SendMissionLogsWork work = new SendMissionLogsWork(logList);
			SharedPrefManager manager = SharedPrefManager.shared();
			ApiWorkerV3.Builder<PackedMissions> pmBuilder = new ApiWorkerV3.Builder<>(context);
			// The same SendMissionLogsWork object, built from logList, is set both as the API work
			// and as the payload create adapter.
			pmBuilder.setApiId(R.string.api_usr_report_mission_progress).setTokenId(manager.getTokenId())
					.setApiWork(work).setPayloadCreateAdapter(work);

			ApiWorkerV3<PackedMissions> apiWorker = pmBuilder.build();

			try
			{
				pm = apiWorker.call();

				if(pm != null)
				{
					return getTaskId();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		return ID_SYNC_FAILURE;
	}
}
