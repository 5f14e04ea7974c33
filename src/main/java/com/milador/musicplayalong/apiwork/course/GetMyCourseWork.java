/*
 * Fetches the current user's course list. preExecute declares a PackedData<List<Course>> reply and
 * attaches the stored token, but sends no JSON parameters. onExecuted hands back the list from a
 * successful reply.
 */
package com.milador.musicplayalong.apiwork.course;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MiladorAPIExecutionHandler;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.entity3.Course;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class GetMyCourseWork implements MiladorAPIExecutionHandler<PackedData<List<Course>>, List<Course>>
{
	@Override
	public void handleError(Context appContext, MusicPlayAlongAPIException apiException)
	{

	}

	@Override
	public List<Course> onExecuted(Context appContext, PackedData<List<Course>> data) throws Exception
	{
		// Null and unsuccessful replies both yield null rather than an empty list.
		if(data != null && data.isSuccessful())
			return data.getData();
		else
			return null;
	}

	@Override
	public void preExecute(Context appContext, MiladorAPIExecutor restApi) throws Exception
	{
		Type type = new TypeToken< PackedData< List< Course > > >(){}.getType();
		
		restApi.setEntityType(type);
		
		SharedPrefManager sharePrefManager = SharedPrefManager.shared();
		// When SharedPrefManager.shared() gives null, the request goes out without a token.
		if(sharePrefManager != null)
			restApi.setToken(sharePrefManager.getTokenId());
	}
}
