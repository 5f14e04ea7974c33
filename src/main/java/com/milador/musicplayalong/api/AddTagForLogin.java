/*
 * Registers a push channel and user for this device by posting their IDs, the device ID and a
 * fixed Android device type, with the access token in a header.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTagForLogin extends BaseApi {
	private static final boolean DEBUG = false;
	
	private static final String FUNCTION_NAME = "api/BaiduPush/AddTagForLogin";

    /**
     * Sent as Device_Type in every request body built here.
     */
    public static final int DEVICE_TYPE_ANDROID = 3;
	
	private String mToken;
	private String mChannelId;
	private String mUserId;
	private String mDeviceID;
	
    public AddTagForLogin(Context context, String token, String channelId, String userId) {
    	mContext = context;
    	mToken = token;
    	mChannelId = channelId;
    	mUserId = userId;
    	// Read once at construction, so every request from this instance sends the same device ID.
    	mDeviceID = Utils.getDeviceID(context);
		mFunctionName = FUNCTION_NAME;
	}

    /**
     * Reads one string from the "data" object of the response; null when there is no response or
     * the lookup fails, since the JSONException is only logged.
     */
    private String getData(String key) {
    	if (mResponse == null) return null;
    	
    	String value = null;
    	try {
			JSONObject object = mResponse.getJSONObject("data");
			value = object.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	return value;
    }

	@Override
	protected JSONObject getApiInput() {
		JSONObject input = new JSONObject();
		try {
			input.put("Channel_Id", mChannelId);
			input.put("User_Id", mUserId);
			input.put("Device_Type", DEVICE_TYPE_ANDROID);
			input.put("DeviceID", mDeviceID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
    	return input;
	}
	
	@Override
	protected Map<String, String> getRequestProperty() {
		Map<String, String> hash = new HashMap<String, String>();
		hash.put("Accept-Language", getLanguage());
		hash.put("AccessToken", mToken);
		hash.put("AppType", Utils.getAppType(mContext));
		hash.put("Content-Type", "application/json");
		return hash;
	}
}
