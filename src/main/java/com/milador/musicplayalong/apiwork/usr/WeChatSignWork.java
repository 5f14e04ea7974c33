/*
 * Prepares a sign-in request from a WeChat authorization code. It runs SignBaseWork's preExecute
 * first, then sets the JSON parameters to the code, the device id and the device name.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.common.util.GartetorUtils;

import java.util.HashMap;
import java.util.Map;

public class WeChatSignWork extends SignBaseWork{
	private String code;
	public WeChatSignWork(){}
	
	public WeChatSignWork(String code){
		this.code = code;
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void preExecute(Context context, MiladorAPIExecutor executor)
			throws Exception {
		super.preExecute(context, executor);
		// This runs after the base preExecute, so these parameters are the ones set last on the
		// executor.
		executor.setJsonParameters((Map) this.getParams(context, code));
	}
	/**
	 * With the no-argument constructor the code is null, and Code is then sent with a null value,
	 * which HashMap accepts.
	 */
	public HashMap<String, String> getParams(Context context,String code){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("Code",code);
		params.put("DeviceID", GartetorUtils.getDeviceID(context)); // Device UID
		params.put("DeviceName", AppUtils.getDeviceName()); // Device Name
		return params;
	}
}
