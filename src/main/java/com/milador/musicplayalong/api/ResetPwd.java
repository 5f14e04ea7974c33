/*
 * Submits a password reset to api/Member/ResetPwd with the email, verification code, ID, and the
 * new password encrypted by SecureUtils.desEncrypt.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.Utils;
import com.milador.lib.utility.SecureUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ResetPwd  extends BaseApi {

	private static final boolean DEBUG = false;
	private static final String FUNCTION_NAME = "api/Member/ResetPwd";

	private String mEmail;
	private String mVerifyCode;
	private String mID;
	private String mNewPassword;

	public ResetPwd(Context context, String email, String verifyCode, String id, String newPassword) {
		this.mContext = context;
		this.mEmail = email;
		this.mVerifyCode = verifyCode;
		this.mID = id;
		this.mNewPassword = newPassword;

		this.mFunctionName = FUNCTION_NAME;
	}
	
	/**
	 * The broad catch covers the encryption calls as well as JSON errors. If encryption throws,
	 * the object is returned with Email, VerifyCode and ID but no NewPassword.
	 */
	@Override
	protected JSONObject getApiInput() {
		JSONObject result = new JSONObject();
		try {
			result.put("Email", this.mEmail);
			result.put("VerifyCode", this.mVerifyCode);
			result.put("ID", this.mID);

	        // The key comes from getDESKey(null, 0), the same call SignIn uses for its password.
	        String key = SecureUtils.getDESKey(null, 0);
	        String encPwd = SecureUtils.desEncrypt(key, mNewPassword);
			result.put("NewPassword", encPwd);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * No AccessToken header is sent, unlike the token-based calls.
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
