/*
 * Checks a sign-up verification code by sending email, code and device ID to
 * api/Member/CheckVerifyCode, then exposes the reply's "data" object in three forms: a whole
 * MemberInfo, the TokenID string and the InsForMember string. Every getter re-reads mResponse on
 * each call, nothing is cached here, and each returns null while mResponse is null or when parsing
 * fails.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.MemberInfo;
import com.milador.musicplayalong.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckVerifyCode extends BaseApi {
	private static final boolean DEBUG = false; 
    private static final String FUNCTION_NAME = "api/Member/CheckVerifyCode";
    private String mEmail;
    private String mVerifyCode;
    private String mDeviceID;
    
    public CheckVerifyCode(Context context, String email, String verifyCode, String deviceID) {
    	mContext = context;
    	mEmail = email;
    	mVerifyCode = verifyCode;
    	mDeviceID = deviceID;
        mFunctionName = FUNCTION_NAME;
    }
    
    /**
     * Hands the whole "data" object to MemberInfo, so any field checks happen in MemberInfo's
     * constructor; a JSONException thrown there also yields null.
     */
    public MemberInfo getMemberInfo() {
		MemberInfo ret = null;
    	if (mResponse != null) {			
			try {		
				JSONObject data = mResponse.getJSONObject("data");
				ret = new MemberInfo(data);		    		
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	
    	return ret;
    }

    public String getTokenID() {
    	String ret = null;
    	if (mResponse != null) {
	    	try {
				JSONObject data = mResponse.getJSONObject("data");
	    		ret = data.getString("TokenID");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	
    	return ret;
    }

    /**
     * Reads the "InsForMember" key, not a key named after the method; Edit sends the same key when
     * it changes this value.
     */
    public String getPrimaryIns() {
    	String ret = null;
    	if (mResponse != null) {
	    	try {
				JSONObject data = mResponse.getJSONObject("data");
	    		ret = data.getString("InsForMember");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	
    	return ret;
    }
    
	@Override
	protected JSONObject getApiInput() {
		// Body keys match CheckForgotPwdVerifyCode; only the endpoint in mFunctionName differs
		// between the two calls.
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
        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("Accept-Language", getLanguage());
        requestMap.put("AppType", Utils.getAppType(mContext));
        requestMap.put("Content-Type", "application/json");   
		return requestMap;
	}
}
