/*
 * Builds the JSON parameters for a social-network sign-in request from the data a login SDK
 * returned. Both preExecute and getParams start a map with the device id and name. Each then uses
 * the login button id to pick onWeibo, onFacebook or onWeChat, which add fields such as Name,
 * SocialID, LoginType and sometimes Email. onWeibo and onWeChat make blocking OkHttp requests to
 * turn the SDK data into profile fields, while onFacebook reads its fields straight from the
 * Bundle. Failed requests are only printed, so the fields that depended on them are simply missing
 * from the map.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SocialNetworkSignWork extends SignBaseWork {
	/**
	 * View id of the login button that was pressed. It is compared against R.id.btn_weibo,
	 * btn_facebook and btn_wechat, and any other value adds only the device fields.
	 */
	private int typeId;
	/**
	 * Read by preExecute; the SDK response stays reachable through sdkResponseData until then.
	 */
	private WeakReference sdkResponse;
	private Object sdkResponseData;
	
	/**
	 * Callback for getParams; success is invoked on the worker thread that getParams starts, not
	 * on the caller's thread.
	 */
	public interface SocialParamsResult {
		void success(HashMap<String, Object> params);
	}

	/**
	 * Every branch casts the SDK response to Bundle, so sdkResponse must be a Bundle or null.
	 */
	public SocialNetworkSignWork(int typeId, Object sdkResponse) {
		this.typeId = typeId;
		this.sdkResponseData = sdkResponse;
		this.sdkResponse = new WeakReference(sdkResponse);
	}

	/**
	 * typeId stays 0 and sdkResponse stays null, so preExecute matches no branch (generated view
	 * ids are never 0) and sends only DeviceID and DeviceName.
	 */
	public SocialNetworkSignWork() {
		super();
	}

	@Override
	public void preExecute(Context context, MiladorAPIExecutor paramExecutor)
			throws Exception {
		super.preExecute(context, paramExecutor);
		Object sdkData = sdkResponse != null ? sdkResponse.get() : null;
		HashMap<String, Object> params = new HashMap<>();
		params.put("DeviceID", GartetorUtils.getDeviceID(context));
		params.put("DeviceName", AppUtils.getDeviceName());
		// The chosen branch runs its HTTP calls synchronously, so preExecute blocks its thread
		// until the requests for Weibo or WeChat finish.
		if(typeId == R.id.btn_weibo){
			String appId = context.getString(R.string.weibo_app_id);
			onWeibo(params, appId, (Bundle)sdkData);
		}else if(typeId == R.id.btn_facebook){
			onFacebook(params, (Bundle)sdkData);
		}else if(typeId == R.id.btn_wechat){
			onWeChat(params, (Bundle)sdkData);
		}
		// Set last, after the branch has added its fields to the same map.
		paramExecutor.setJsonParameters(params);
	}

	/**
	 * Same parameter building as preExecute, but typeId and the SDK data come from the arguments
	 * instead of the fields, and the finished map is passed to the callback. The device fields are
	 * filled on the calling thread; the branch, which may do network work, runs on a new thread.
	 */
	public void getParams(final Context context, final int typeId, final Object sdkData, final SocialParamsResult mSocialParamsResult){
		final WeakReference socialResponse = new WeakReference(sdkData);
		// snsData keeps a strong reference to the SDK data, so the object stays alive until the
		// thread has used it.
		final Object snsData =  socialResponse.get();
		final HashMap<String, Object> params = new HashMap<>();
		params.put("DeviceID", GartetorUtils.getDeviceID(context));
		params.put("DeviceName", AppUtils.getDeviceName());
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(typeId == R.id.btn_weibo){
					String appId = context.getString(R.string.weibo_app_id);
					onWeibo(params, appId, (Bundle)snsData);
				}else if(typeId == R.id.btn_facebook){
					onFacebook(params, (Bundle)snsData);
				}else if(typeId == R.id.btn_wechat){
					onWeChat(params, (Bundle)snsData);
				}
				// Reached only if the branch returns normally; an exception from the branch ends
				// the thread without any callback.
				mSocialParamsResult.success(params);
			}
		}).start();
	}

	/**
	 * Two chained requests: the Bundle's appid, secret, code and grant_type are exchanged for
	 * access_token and openid, then those fetch the user's nickname and unionid. Name, SocialID
	 * (the unionid), Wechat_OpenID and LoginType are added only if all three values came back.
	 */
	private void onWeChat(Map<String, Object> params, Bundle extras) {
		String appId = extras.getString("appid");
		String secret = extras.getString("secret");
		String code = extras.getString("code");
		String grant_type = extras.getString("grant_type");
		String getAccessTokenURL = new StringBuilder().append("https://api.weixin.qq.com/sns/oauth2/access_token?appid=")
				.append(appId).append("&secret=").append(secret).append("&code=").append(code)
				.append("&grant_type=").append(grant_type).toString();
		OkHttpClient httpClient = new OkHttpClient();
		Request request = new Request.Builder().url(getAccessTokenURL).get().build();
		String result = null;
		Response response = null;
		try {
			response = httpClient.newCall(request).execute();

		} catch (IOException e) {
			e.printStackTrace();
		}
		// An IOException or a non-2xx status leaves result null, which skips parsing below.
		if (response != null && response.isSuccessful()) {
			if(response.body() != null) {
				try {
					result = response.body().string();
					response.body().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		HashMap<String, Object> resultUnit;
		Object accessToken = null;
		Object openid = null;
		if (result != null) {
			// Gson maps the JSON object to a raw HashMap, so values arrive as strings, numbers or
			// nested maps.
			resultUnit = new Gson().fromJson(result,HashMap.class);
			accessToken = resultUnit.get("access_token");
			openid = resultUnit.get("openid");
		}
		// Reset so that when there is no access token, the second response check below is skipped.
		response = null;
		if(accessToken != null){
			String getUserInfo = new StringBuilder().append("https://api.weixin.qq.com/sns/userinfo?access_token=")
					.append(accessToken).append("&openid=").append(openid).toString();
			request = new Request.Builder().url(getUserInfo).get().build();
			try {
				response = httpClient.newCall(request).execute();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// result is overwritten only on a successful second call; otherwise it still holds the
		// token response, which normally lacks nickname and unionid.
		if (response != null && response.isSuccessful()) {
			if(response.body() != null) {
				try {
					result = response.body().string();
					response.body().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Object nickname = null;
		Object unionid = null;
		if (result != null) {
			resultUnit = new Gson().fromJson(result,HashMap.class);
			nickname = resultUnit.get("nickname");
			unionid = resultUnit.get("unionid");
		}
		if(nickname != null && unionid != null && openid != null){
			params.put("Name", nickname);
			params.put("SocialID", unionid);
			params.put("Wechat_OpenID", openid);
			params.put("LoginType", "5");
		}
	}

	/**
	 * Takes name, email and id directly from the Bundle, with no network call. A null Bundle adds
	 * nothing, and Email is added only when it is non-empty.
	 */
	private void onFacebook(Map<String, Object> params, Bundle extras) {
		if(extras != null) {
			params.put("Name", extras.get("name"));
			String email = extras.getString("email");
			if (!TextUtils.isEmpty(email)) {
				params.put("Email", email);
			}
			params.put("SocialID", extras.get("id"));
			params.put("LoginType", "2");
		}
	}

	/**
	 * Reads access_token and uid from the Bundle. The first request fetches the email and the
	 * second fetches screen_name for that uid, both with appKey sent as source. Email and Name are
	 * added only when non-empty, but SocialID and LoginType are always added.
	 */
	private void onWeibo(Map<String, Object> params,  String appKey, Bundle extras) {
		String accessToken = extras.getString("access_token");
		Object unionid_uid = extras.get("uid");
		OkHttpClient httpClient = new OkHttpClient();
		Gson gson = new Gson();
		String getUserEmail = new StringBuilder().append("https://api.weibo.com/2/account/profile/email.json?")
				.append("source=").append(appKey).append("&").append("access_token=").append(accessToken).toString();
		Request request = new Request.Builder().url(getUserEmail).get().build();
		String json = null;
		Response response = null;
		try {
			response = httpClient.newCall(request).execute();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (response != null && response.isSuccessful()) {
			if(response.body() != null) {
				try {
					json = response.body().string();
					response.body().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Object email = null;
		if (json != null) {
			email = gson.fromJson(json, HashMap.class).get("email");
		}
		// TextUtils.isEmpty treats null as empty, so a failed request adds no Email.
		if (!TextUtils.isEmpty((String) email)) {
			params.put("Email", email);
		}
		String getUserName = new StringBuilder().append("https://api.weibo.com/2/users/show.json?")
				.append("source=").append(appKey).append("&").append("access_token=").append(accessToken).append("&").append("uid=").append(unionid_uid).toString();
		request = new Request.Builder().url(getUserName).get().build();
		// Cleared so that a failure of this second request is not confused with the first
		// request's response.
		response = null;
		json = null;
		try {
			response = httpClient.newCall(request).execute();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (response != null && response.isSuccessful()) {
			if(response.body() != null) {
				try {
					json = response.body().string();
					response.body().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Object name = null;
		if (json != null) {
			name = gson.fromJson(json, HashMap.class).get("screen_name");
		}
		if (!TextUtils.isEmpty((String) name)) {
			params.put("Name", name);
		}
		// Added even when both requests failed; the value is whatever the Bundle held under uid.
		params.put("SocialID", unionid_uid);
		params.put("LoginType", "3");
	}
}
