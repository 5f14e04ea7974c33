/*
 * Sends the channel ID, user ID, a fixed device type and this device's ID to the sign-out tag
 * endpoint under the member's access token.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SetTagForSignOut  extends BaseApi {

	/**
	 * Sent as Device_Type in every request from this class.
	 */
	public static final int DEVICE_TYPE_ANDROID = 3;
	
	private static final boolean DEBUG = false;
	private static final String FUNCTION_NAME = "api/BaiduPush/SetTagForSignOut";

	private String mToken;
	private String mChannelId;
	private String mUserId;
	private String mDeviceID;

	public SetTagForSignOut(Context context, String token, String channelId, String userId) {
		this.mContext = context;
		this.mToken = token;
		this.mChannelId = channelId;
		this.mUserId = userId;
		// The device ID is read once at construction, so every request from this instance carries
		// the same value.
		this.mDeviceID = Utils.getDeviceID(context);

		this.mFunctionName = FUNCTION_NAME;
	}

	private String getData(String key) {
		String result = null;
		if (mResponse == null)
			return result;

		try {
			JSONObject data = mResponse.getJSONObject("data");
			result = data.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Field names use underscores (Channel_Id, User_Id, Device_Type) except DeviceID; org.json
	 * drops any of them whose value is null.
	 */
	@Override
	protected JSONObject getApiInput() {
		JSONObject result = new JSONObject();
		try {
			result.put("Channel_Id", this.mChannelId);
			result.put("User_Id", this.mUserId);
			result.put("Device_Type", DEVICE_TYPE_ANDROID);
			result.put("DeviceID", this.mDeviceID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The token from the constructor goes in the AccessToken header.
	 */
	@Override
	protected Map<String, String> getRequestProperty() {
		Map<String, String> result = new HashMap<String, String>();
		result.put("Accept-Language", getLanguage());
		result.put("AccessToken", this.mToken);
		result.put("AppType", Utils.getAppType(mContext));
		result.put("Content-Type", "application/json");
		return result;
	}

}
