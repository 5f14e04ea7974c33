/*
 * Posts a single email address to api/Member/SendForgotPwdVerifyMail without an access token, and
 * defines no accessors of its own for the response.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendForgotPwdVerifyMail  extends BaseApi {

	private static final boolean DEBUG = false;
	private static final String FUNCTION_NAME = "api/Member/SendForgotPwdVerifyMail";

	private String mEmail;

	public SendForgotPwdVerifyMail(Context context, String email) {
		this.mContext = context;
		this.mEmail = email;

		this.mFunctionName = FUNCTION_NAME;
	}
	
	/**
	 * The body is {"Email": email}; a null email leaves the key out, since org.json drops null
	 * values.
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
	 * No AccessToken header is sent: only language, app type and the JSON content type.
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
