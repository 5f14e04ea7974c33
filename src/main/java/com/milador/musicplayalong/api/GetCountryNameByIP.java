/*
 * Fetches a country name for the device's network address from api/System/GetCountryNameByIP and
 * caches the reply in memory in the static sResponse, tagged with the language it was fetched in.
 * The cache lasts for the life of the process, has no expiry, and is dropped only when the current
 * language differs from the stored one.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCountryNameByIP extends BaseApi {
	private static final boolean DEBUG = false; 

	private static final String FUNCTION_NAME = "api/System/GetCountryNameByIP";
	
    private static JSONObject sResponse;
    private static String sLanguage;
    
	public GetCountryNameByIP(Context context) {
		mContext = context;
		mFunctionName = FUNCTION_NAME;
	}
	
    /**
     * Starts from "" rather than null, so callers get an empty string when there is no response or
     * no "data".
     */
    public String getCountryName() {
    	String ret = "";
    	if (mResponse != null) {
    		try {				
				ret = mResponse.getString("data");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	
    	return ret;
    }    
    
	@Override
	protected Map<String, String> getRequestProperty() {
        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("Accept-Language", getLanguage());
        requestMap.put("AppType", Utils.getAppType(mContext));
        requestMap.put("Content-Type", "application/json");		    
		return requestMap;
	}
	
	@Override
	protected void addResponseToCache(JSONObject apiInput, JSONObject response) {
		sResponse = response;
		// Records the language together with the response, so loadResponseFromCache can tell when
		// the reply no longer matches the current language.
		sLanguage = getLanguage();
	}
	
	@Override
	protected JSONObject loadResponseFromCache(JSONObject apiInput) {
		String lan = getLanguage();
		// Example: a reply cached under one language is cleared and null is returned once
		// getLanguage gives another. Before anything is cached, sLanguage is null and the
		// still-null sResponse is returned.
		if (sLanguage != null && !sLanguage.equals(lan)) sResponse = null;
		
		return sResponse;
	}
}
