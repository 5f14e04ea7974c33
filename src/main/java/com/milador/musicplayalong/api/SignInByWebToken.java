/*
 * Builds the member sign-in request that authenticates with an existing token instead of a
 * password, and reads the signed-in member back from the reply. The constructor fixes the endpoint
 * path and captures the device ID once. The BaseApi request flow then uses getApiInput for the
 * JSON body and getRequestProperty for the headers. getMemberInfo is meaningful only once
 * mResponse holds a reply.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.MemberInfo;
import com.milador.musicplayalong.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInByWebToken extends BaseApi {
	private static final boolean DEBUG = false;

	private static final String FUNCTION_NAME = "api/Member/SignInByWebToken";
	private String mToken;
	private String mDeviceID;

	public SignInByWebToken(Context context, String token) {
		this.mContext = context;
		this.mToken = token;
		// The ID is looked up once, here, so every body this object builds carries the device that
		// created it.
		this.mDeviceID = Utils.getDeviceID(context);

		this.mFunctionName = SignInByWebToken.FUNCTION_NAME;
	}

	public MemberInfo getMemberInfo() {
		MemberInfo ret = null;

		if (DEBUG) {
		} else {
			// With no reply held, the result stays null, and callers must handle that as "no
			// member".
			if (this.mResponse == null) {
			} else {
				try {
					JSONObject data = this.mResponse.getJSONObject("data");
					ret = new MemberInfo(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	private String getData(String key) {
		String ret = null;

		if (this.mResponse == null) {
		} else {
			try {
				JSONObject data = this.mResponse.getJSONObject("data");
				ret = data.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	@Override
	protected JSONObject getApiInput() {
		JSONObject apiInput = new JSONObject();

		if (DEBUG) {
		} else {
			try {
				apiInput.put("DeviceID", this.mDeviceID);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return apiInput;
	}

	@Override
	protected Map<String, String> getRequestProperty() {
		Map<String, String> request = new HashMap<String, String>();

		if (DEBUG) {
		} else {
			request.put("Accept-Language", this.getLanguage());
			// The token goes in a header, not in the body, which carries only DeviceID.
			request.put("AccessToken", this.mToken);
			request.put("AppType", Utils.getAppType(this.mContext));
			request.put("Content-Type", "application/json");
		}

		return request;
	}
}
