/*
 * Asks the server to check a password-reset verification code, sending email, code and device ID
 * as a JSON body to api/Member/CheckForgotPwdVerifyCode. The constructor fixes the inputs and
 * endpoint, getApiInput and getRequestProperty supply the body and headers, and the public getters
 * read fields back from the response's "data" object. The getters return null until mResponse
 * holds a response.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckForgotPwdVerifyCode extends BaseApi {
	private static final boolean DEBUG = false; 
    private static final String FUNCTION_NAME = "api/Member/CheckForgotPwdVerifyCode";
    private String mEmail;
    private String mVerifyCode;
    private String mDeviceID;
    
    public CheckForgotPwdVerifyCode(Context context, String email, String verifyCode, String deviceID) {
    	mContext = context;
    	mEmail = email;
    	mVerifyCode = verifyCode;
    	mDeviceID = deviceID;
        mFunctionName = FUNCTION_NAME;
    }
    
    public String getEmail() {
    	return getData("Email");
    }
    
    public String getVerifyCode() {
    	return getData("VerifyCode");
    }
    
    public String getID() {
    	return getData("ID");
    }
    
    /**
     * Shared by the three getters. It returns null when there is no response, or when "data" or
     * the key is missing; the JSONException is only printed, so callers must treat null as "no
     * value".
     */
    private String getData(String key) {
    	String ret = null;
    	if (mResponse != null) {
	    	try {
	    		JSONObject data = mResponse.getJSONObject("data");    		
				ret = data.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}	    	
    	}
    	
    	return ret;
    }
    
	@Override
	protected JSONObject getApiInput() {
		// Fields are put in a fixed order inside one try, so a failure on an earlier put leaves
		// the later keys out of the returned object.
		JSONObject apiInput = new JSONObject();
		try {
			apiInput.put("Email", mEmail);			
			apiInput.put("VerifyCode", mVerifyCode);
			apiInput.put("DeviceID", mDeviceID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return apiInput;
	}

	@Override
	protected Map<String, String> getRequestProperty() {
        // Same three headers as the other member calls: language from getLanguage, app type from
        // Utils, and a JSON content type matching the body from getApiInput.
        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("Accept-Language", getLanguage());
        requestMap.put("AppType", Utils.getAppType(mContext));
        requestMap.put("Content-Type", "application/json");   
		return requestMap;
	}
}
