/*
 * Posts an email address to api/Member/SendVerifyMail without an access token, and exposes the
 * VerifyCode string from the response's data object.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendVerifyMail  extends BaseApi {

	private static final boolean DEBUG = false;
	private static final String FUNCTION_NAME = "api/Member/SendVerifyMail";

	private String mEmail;

	public SendVerifyMail(Context context, String email) {
		this.mContext = context;
		this.mEmail = email;

		this.mFunctionName = FUNCTION_NAME;
	}

	/**
	 * Returns null before a response exists or when data has no VerifyCode.
	 */
	public String getVerifyCode() {
		return getData("VerifyCode");
	}

	/**
	 * Reads one string from data; a JSONException is printed and yields null rather than
	 * propagating.
	 */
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
	
	private int getDataInt(String key) {
		int result = 999;
		if (mResponse == null)
			return result;

		try {
			JSONObject data = mResponse.getJSONObject("data");
			result = data.getInt(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * The body is {"Email": email}, the same shape SendForgotPwdVerifyMail sends.
	 */
	@Override
	protected JSONObject getApiInput() {
		JSONObject result = new JSONObject();
		try {
			result.put("Email", this.mEmail);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Headers omit AccessToken, and the constructor takes no token.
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
