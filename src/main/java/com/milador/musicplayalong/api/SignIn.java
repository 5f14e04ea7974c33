/*
 * Signs a member in through api/Member/SignIn by sending the email, the password encrypted with
 * SecureUtils.desEncrypt, and this device's ID, with no access token. After the call, getTokenID,
 * getPrimaryIns and getMemberInfo read the response's data object. Each returns null before a
 * response exists.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.MemberInfo;
import com.milador.musicplayalong.Utils;
import com.milador.lib.utility.SecureUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignIn  extends BaseApi {
	
	private static final boolean DEBUG = false;
	private static final String FUNCTION_NAME = "api/Member/SignIn";

	private String mEmail;
	private String mPassword;
	private String mDeviceID;
	private String mType;

	public SignIn(Context context, String email, String password, String type) {
		this.mContext = context;
		this.mEmail = email;
		this.mPassword = password;
		this.mDeviceID = Utils.getDeviceID(context);
		this.mType = type;

		this.mFunctionName = FUNCTION_NAME;
	}
	
	/**
	 * Wraps the whole data object; returns null when data is missing.
	 */
	public MemberInfo getMemberInfo() {
		MemberInfo result = null;
		if (mResponse == null)
			return result;

		try {
			JSONObject data = mResponse.getJSONObject("data");
			result = new MemberInfo(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getTokenID() {
		String result = null;
		
		if (mResponse == null)
			return result;

		try {
			result = mResponse.getJSONObject("data").getString("TokenID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads the InsForMember field of data, or null when it is absent.
	 */
	public String getPrimaryIns() {
		String result = null;
		
		if (mResponse == null)
			return result;
		
		try {
			result = mResponse.getJSONObject("data").getString("InsForMember");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * The password is encrypted before DeviceID is added, so if encryption throws, the broad catch
	 * returns an object holding only Email.
	 */
	@Override
	protected JSONObject getApiInput() {
		JSONObject result = new JSONObject();
		try {
			result.put("Email", this.mEmail);

	        // Same key call as ResetPwd, so both send passwords encrypted the same way.
	        String key = SecureUtils.getDESKey(null, 0);
	        String encPwd = SecureUtils.desEncrypt(key, mPassword);
			result.put("Password", encPwd);
			
			result.put("DeviceID", this.mDeviceID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Only language, app type and content type are sent.
	 */
	@Override
	protected Map<String, String> getRequestProperty() {
		Map<String, String> result = new HashMap<String, String>();
		result.put("Accept-Language", getLanguage());
		result.put("AppType", Utils.getAppType(mContext));
		result.put("Content-Type", "application/json");
		return result;
	}

}
