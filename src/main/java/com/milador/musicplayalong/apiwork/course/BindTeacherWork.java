/*
 * Sends the request that binds the user to a teacher, then unwraps the reply. The constructor
 * stores the teacher id. preExecute declares a PackedData<BindTeacherResult> reply and sends that
 * id as the only JSON parameter. onExecuted returns the result only when a reply exists and
 * reports success.
 */
package com.milador.musicplayalong.apiwork.course;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MiladorAPIExecutionHandler;
import com.milador.musicplayalong.common.appmodel.entity3.BindTeacherResult;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Hashtable;
import java.util.Map;

public class BindTeacherWork implements MiladorAPIExecutionHandler<PackedData<BindTeacherResult>, BindTeacherResult>
{
	private int teacherId;
	
	public BindTeacherWork(int id)
	{
		teacherId = id;
	}
	
	@Override
	public void handleError(Context appContext, MusicPlayAlongAPIException apiException)
	{

	}

	@Override
	public BindTeacherResult onExecuted(Context appContext, PackedData<BindTeacherResult> data) throws Exception
	{
		// A null reply and an unsuccessful one both yield null, so a caller cannot tell them apart
		// from the return value.
		if(data != null && data.isSuccessful())
			return data.getData();
		else
			return null;
	}

	@Override
	public void preExecute(Context appContext, MiladorAPIExecutor restApi) throws Exception
	{
		Type type = new TypeToken< PackedData< BindTeacherResult > >(){}.getType();
		restApi.setEntityType(type);
		
		Map< String, Object > params = new Hashtable< String, Object >();
		
		// The int id is boxed into an Integer, so the Hashtable, which rejects null values, always
		// accepts it.
		params.put("TeacherId", teacherId);
		
		restApi.setJsonParameters(params);
	}
}
