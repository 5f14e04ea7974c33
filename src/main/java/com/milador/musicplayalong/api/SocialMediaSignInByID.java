/*
 * Signs a member in through a social media account, sending the account's SocialID along with
 * name, email, type and the caller-supplied device ID. The request shape matches the plain social
 * sign-in except for the extra SocialID body field. The reply is read the same way: MemberInfo,
 * TokenID and InsForMember all come from the single "data" object of mResponse. The getters return
 * null when no reply is held or a key is missing.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.MemberInfo;
import com.milador.musicplayalong.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialMediaSignInByID extends BaseApi {
	private static final boolean DEBUG = false;

	private static final String FUNCTION_NAME = "api/Member/SocialMediaSignInByID";
	private String mName;
	private String mEmail;
	private String mSocialID;
	private String mType;
	private String mDeviceID;

	public SocialMediaSignInByID(Context context, String name, String email, String socialID, String type, String deviceID) {
		this.mContext = context;
		this.mName = name;
		this.mEmail = email;
		this.mSocialID = socialID;
		this.mType = type;
		// The device ID is taken from the caller rather than looked up, so the caller decides
		// which ID the server sees.
		this.mDeviceID = deviceID;

		this.mFunctionName = SocialMediaSignInByID.FUNCTION_NAME;
	}

	public MemberInfo getMemberInfo() {
		MemberInfo ret = null;

		if (DEBUG) {
		} else {
			// No reply held means no member, and the method returns null instead of throwing.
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

	/**
	 * A missing TokenID key throws JSONException inside the try, so the result is null after the
	 * trace is printed.
	 */
	public String getTokenID() {
		String ret = null;

		if (this.mResponse == null) {
		} else {
			try {
				JSONObject data = this.mResponse.getJSONObject("data");
				ret = data.getString("TokenID");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	public String getPrimaryIns() {
		String ret = null;

		if (this.mResponse == null) {
		} else {
			try {
				JSONObject data = this.mResponse.getJSONObject("data");
				ret = data.getString("InsForMember");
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
				apiInput.put("Name", this.mName);
				apiInput.put("Email", this.mEmail);
				// SocialID is the one body field the plain social sign-in does not send.
				apiInput.put("SocialID", this.mSocialID);
				apiInput.put("Type", this.mType);
				apiInput.put("DeviceID", this.mDeviceID);
				// MSI is always an empty string here.
				apiInput.put("MSI", "");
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
			// Headers carry language, app type and content type only, with no AccessToken.
			request.put("Accept-Language", this.getLanguage());
			request.put("AppType", Utils.getAppType(this.mContext));
			request.put("Content-Type", "application/json");
		}

		return request;
	}
}
