/*
 * Defines the request and response handling for a WeChat info API call. preExecute registers the
 * Gson target type and a JSON body built by getParams from the WeChat code, the device id and the
 * device name. onExecuted returns the WeChatInfo payload only when the packed response reports
 * success.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.common.appmodel.entity3.WeChatInfo;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class GetWeChatInfoWork implements ModelExecutionHandler<MiladorAPIExecutor, PackedData<WeChatInfo>, WeChatInfo>{
	
	private String code;
	
	public GetWeChatInfoWork(String code){
		this.code = code;
	}
	
	/**
	 * With this constructor code stays null, so preExecute sends a null "Code" value.
	 */
	public GetWeChatInfoWork(){
	}
	
	@Override
	public void preExecute(Context context,MiladorAPIExecutor executor) throws Exception {
		// An anonymous TypeToken subclass keeps the generic PackedData<WeChatInfo> type at runtime
		// so the executor can deserialize the response into it.
		Type type = new TypeToken<PackedData<WeChatInfo>>(){}.getType();
		executor.setEntityType(type);
		executor.setJsonParameters((Map) getParams(context,code));
	}

	public Map<String,String> getParams(Context context,String wechatCode){
		Map<String,String> params = new HashMap<String,String>();
		params.put("Code", wechatCode);
		params.put("DeviceID", GartetorUtils.getDeviceID(context));
		params.put("DeviceName", AppUtils.getDeviceName());
		return params;
	}

	@Override
	public WeChatInfo onExecuted(Context context,PackedData<WeChatInfo> result) throws Exception {
		WeChatInfo info = null;
		
		if(result != null && result.isSuccessful()){
			info = result.getData();
		}

		// Null is returned both for a missing response and for one whose isSuccessful() is false.
		return info;
	}

	@Override
	public void handleError(Context context,MusicPlayAlongAPIException error) {
	}
}
