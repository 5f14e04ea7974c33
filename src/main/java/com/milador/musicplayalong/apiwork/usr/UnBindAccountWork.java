/*
 * Sends an unbind request for one binding type. A successful reply's user is handed to
 * UpdateUserData through the local data executor, and that work's result is returned. An
 * unsuccessful status becomes a GartetorApiFailureExceptionV3 thrown from onExecuted. A null reply
 * or a reply without data returns null.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MiladorAPIExecutionHandler;
import com.milador.lib.utility.ErrorUtils;
import com.milador.musicplayalong.api.GartetorApiFailureExceptionV3;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.google.gson.reflect.TypeToken;

import java.util.Hashtable;
import java.util.Map;

public class UnBindAccountWork implements MiladorAPIExecutionHandler<PackedData<GartetorUser>, GartetorUser> {
	/**
	 * Sent as BindType. It must be non-null before preExecute, because Hashtable.put throws
	 * NullPointerException on a null value, which the no-arg constructor leaves here.
	 */
	private String bindingType;

	public UnBindAccountWork(String bindingType) {
		super();
		this.bindingType = bindingType;
	}

	public UnBindAccountWork() {
		super();
	}
	@Override
	public void preExecute(Context context, MiladorAPIExecutor paramExecutor)
			throws Exception {
		paramExecutor.setEntityType(new TypeToken<PackedData<GartetorUser>>() {
		}.getType());
		Map<String, Object> params = new Hashtable<String, Object>();
		params.put("BindType", bindingType);
		paramExecutor.setJsonParameters(params);
	}

	@Override
	public GartetorUser onExecuted(Context context, PackedData<GartetorUser> result)
			throws Exception {
		if (result == null)
			return null;
		if (!result.isSuccessful()) {
			Exception exception = new GartetorApiFailureExceptionV3();
			// The status is parsed as an int, so a non-numeric status throws NumberFormatException
			// here.
			if (!TextUtils.isEmpty(result.getStatus())) {
				((MusicPlayAlongAPIException) exception).setErrorCode(Integer.parseInt(result
						.getStatus()));
			}
			// The exception is returned by ErrorUtils and cast back below, so it must still be a
			// GartetorApiFailureExceptionV3.
			exception = ErrorUtils.getErrorMessage(context,
					(MusicPlayAlongAPIException) exception);
			throw (GartetorApiFailureExceptionV3) exception;
		}
		if (result.getData() == null)
			return null;
		GartetorUser user = result.getData();
		// Runs UpdateUserData synchronously and returns its result as the user.
		return (GartetorUser) ExecutorUtils
				.dataExecutor(context)
				.setExecutionHandler(new UpdateUserData(user)).execute();
	}

	@Override
	public void handleError(Context context, MusicPlayAlongAPIException error) {
	}
}
