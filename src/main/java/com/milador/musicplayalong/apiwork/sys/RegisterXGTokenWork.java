/*
 * Sends the XG token to the server as a JSON parameter and records the server's answer. preExecute
 * sets the response type, attaches the stored login token when one exists and adds the XgToken
 * field. onExecuted then reads the reply, treats a data value of "1" as accepted, and stores that
 * flag through SharedPrefManager.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MiladorAPIExecutionHandler;
import com.milador.musicplayalong.SharedPrefManager;
import com.google.gson.reflect.TypeToken;

import java.util.Hashtable;
import java.util.Map;

public class RegisterXGTokenWork implements MiladorAPIExecutionHandler<PackedData<String>, Boolean> {
	private String xgTokenId;
	
	public RegisterXGTokenWork(String xgTokenId) {
		this.xgTokenId = xgTokenId;
	}

	/**
	 * With this constructor xgTokenId stays null, so preExecute sends no JSON parameters at all.
	 */
	public RegisterXGTokenWork() {
		
	}
	
	@Override
	public Boolean onExecuted(Context context, PackedData<String> result) throws Exception {
		if (result != null && result.isSuccessful()) {
			
			// Only the exact string "1" counts as accepted; any other value, including null data,
			// yields false, and that false is also stored.
			boolean check = "1".equals(result.getData());
			SharedPrefManager spm = SharedPrefManager.shared();
			if (spm != null) {
				spm.setXGTokenCommit(check);
			}
			return check;
		} else {
			return Boolean.FALSE;
		}
	}

	@Override
	public void preExecute(Context context, MiladorAPIExecutor executor)
			throws Exception {
		executor.setEntityType(new TypeToken<PackedData<String>>() { }.getType());
		SharedPrefManager spm = SharedPrefManager.shared();
		if (spm == null) {
			SharedPrefManager.init(context.getApplicationContext());
			spm = SharedPrefManager.shared();
		}
		String token = spm.getTokenId();
		if (spm != null && !TextUtils.isEmpty(token)) {
			executor.setToken(token);
		}
		
		String paramName = "XgToken";
		if (!TextUtils.isEmpty(xgTokenId)) {
			Map<String, Object> map = new Hashtable<String, Object>();
			map.put(paramName, xgTokenId);
			executor.setJsonParameters(map);
		}
	}
	
	@Override
	public void handleError(Context context, MusicPlayAlongAPIException e) {
		
	}
}
