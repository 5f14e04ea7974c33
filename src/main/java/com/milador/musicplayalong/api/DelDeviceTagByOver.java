/*
 * Sends email, password and this device's ID to api/BaiduPush/DelDeviceTagByOver. The device ID is
 * read from Utils at construction, not passed in. The password is DES-encrypted in getApiInput
 * with a key from SecureUtils before it is put in the body, so the plain password never goes into
 * the JSON.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.Utils;
import com.milador.lib.utility.SecureUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DelDeviceTagByOver extends BaseApi {
	private static final boolean DEBUG = false; 
    private static final String FUNCTION_NAME = "api/BaiduPush/DelDeviceTagByOver";
    private String mEmail;
    private String mPassword;
    private String mDeviceID;
    
    public DelDeviceTagByOver(Context context, String email, String password) {
    	mContext = context;
    	mEmail = email;
    	mPassword = password;
    	mDeviceID = Utils.getDeviceID(context);
        mFunctionName = FUNCTION_NAME;
    }
    
	@Override
	protected JSONObject getApiInput() {
		JSONObject apiInput = new JSONObject();
		// Catches Exception, not just JSONException, because the key and encryption calls sit in
		// the same try. On any failure the partly built object is returned, for example with Email
		// but no Password or DeviceID.
		try {
			apiInput.put("Email", mEmail);
			String desKey = SecureUtils.getDESKey(null, 0);
			String password = SecureUtils.desEncrypt(desKey, mPassword);
			apiInput.put("Password", password);						
			apiInput.put("DeviceID", mDeviceID);
		} catch (Exception e) {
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
