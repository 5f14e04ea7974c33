/*
 * Registers a new member with nickname, email and password, and reads back the verification code
 * the server returns. The password is DES-encrypted through SecureUtils before it is put in the
 * JSON body. The headers carry language and app type but no access token. getVerifyCode returns a
 * value only once mResponse holds a reply whose "data" has a VerifyCode string.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.Utils;
import com.milador.lib.utility.SecureUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUp extends BaseApi {
	private static final boolean DEBUG = false;

	private static final String FUNCTION_NAME = "api/Member/SignUp";
	private String mNickname;
	private String mEmail;
	private String mPassword;

	public SignUp(Context context, String nickname, String email, String password) {
		this.mContext = context;
		this.mNickname = nickname;
		this.mEmail = email;
		this.mPassword = password;

		this.mFunctionName = SignUp.FUNCTION_NAME;
	}

	public String getVerifyCode() {
		String ret = null;

		if (DEBUG) {
		} else {
			if (this.mResponse == null) {
			} else {
				try {
					JSONObject data = this.mResponse.getJSONObject("data");
					// A missing VerifyCode key throws JSONException, which is printed, and null is
					// returned.
					ret = data.getString("VerifyCode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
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
				apiInput.put("Name", this.mNickname);
				apiInput.put("Email", this.mEmail);
				
				// The key is fetched on every call, and only the encrypted result is placed in the
				// body, never the plain password.
				String desKey = SecureUtils.getDESKey(null, 0);
				String password = SecureUtils.desEncrypt(desKey, this.mPassword);
				
				apiInput.put("Password", password);
				// MSI is always sent as an empty string.
				apiInput.put("MSI", "");
			} catch (Exception e) {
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
			request.put("AppType", Utils.getAppType(this.mContext));
			request.put("Content-Type", "application/json");
		}

		return request;
	}
}
