/*
 * Asks api/System/GetCountryByIP for a country ID for the device's current network address. Only
 * headers are set here, with no getApiInput override, and the result is read from the top-level
 * "data" value as a string.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class GetCountryByIP extends BaseApi {
	private static final boolean DEBUG = false; 
	private static final String FUNCTION_NAME = "api/System/GetCountryByIP";
	
	public GetCountryByIP(Context context) {
		mContext = context;
		mFunctionName = FUNCTION_NAME;
	}
	
    public String getCountryID() {
    	String ret = null;
    	if (mResponse != null) {
    		try {
    			// "data" is read as a plain value, not as an object. The method returns null when
    			// there is no response or the key is missing.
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
}
