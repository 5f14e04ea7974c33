/*
 * Sends member-account requests to the REST backend: editing profile details, fetching the
 * profile, and changing the password. Every method follows the same order: take a builder from
 * commonSetup, set the service path and token, add any parameters, store the built config with
 * setApiConfig, then call doRequest with the expected response type. The stored config is instance
 * state that each call replaces, so one MemberAPI should not run two requests at once.
 */
package com.milador.musicplayalong.user.api;

import android.content.Context;
import android.util.Log;

import com.milador.musicplayalong.commons.MusicPlayAlongAPI;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.commons.api.PackedData;
import com.milador.musicplayalong.commons.api.RestAPIConfig;
import com.milador.lib.utility.SecureUtils;
import com.milador.musicplayalong.user.api.entity.UserInfo;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class MemberAPI extends MusicPlayAlongAPI {

	public MemberAPI(Context appContext) {
		super(appContext);
	}


	public PackedData<UserInfo> updateUserInfoToServer(UserInfo data) throws MusicPlayAlongAPIException {
		PackedData<UserInfo> ret = null;
		// A null UserInfo skips the request entirely and the method returns null.
		if (data != null) {
			RestAPIConfig.APIConfigBuilder cfgBuilder = commonSetup();
			cfgBuilder.setServiceName("api/Member/Edit").setTokenId(data.getTokenId());
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("Name", data.getName());
			params.put("Email", data.getEmailAddress());
			params.put("BirthDay", data.getBirthday());
			params.put("Gender", data.getGender());
			params.put("InsForMember", data.getPrimaryInstrument());
			params.put("Identity", data.getIdentity());
			
			// The key sent is ReceiveNewsletter even though the getter is getNewsSuscribe.
			params.put("ReceiveNewsletter", data.getNewsSuscribe());
			cfgBuilder.setParameters(params);
			
			setApiConfig(cfgBuilder.create());
			
			// The anonymous TypeToken subclass keeps the generic PackedData<UserInfo> type at
			// runtime, so the response can be parsed into the right wrapper.
			Type type = new TypeToken<PackedData<UserInfo>>(){}.getType();
			ret = (PackedData<UserInfo>) doRequest(type);
		}
		
		return ret;
	}

	public UserInfo getUserInfoFromServer(String tokenId) throws MusicPlayAlongAPIException {
		RestAPIConfig.APIConfigBuilder cfgBuilder = commonSetup();
		cfgBuilder.setServiceName("api/Member/Info").setTokenId(tokenId);
		
		setApiConfig(cfgBuilder.create());
		
		Type type = new TypeToken<PackedData<UserInfo>>(){}.getType();
		PackedData<UserInfo> result = (PackedData<UserInfo>) doRequest(type);
		
		// Only the payload is returned, so any other fields in the PackedData wrapper are dropped.
		return result.getData();
	}
	
	public PackedData<String> changeUserPassword(String tokenId, String oldPassword, String newPassword) throws MusicPlayAlongAPIException{
		RestAPIConfig.APIConfigBuilder cfgBuilder = commonSetup();
		Map<String, Object> params = new HashMap<String, Object>();

		// One key is fetched once and used for both passwords, so both are encrypted the same way.
		String key = SecureUtils.getDESKey(null, 0);
		
		// Both passwords are DES-encrypted before being sent
		try{
			String encryptedOldPass = (SecureUtils.desEncrypt(key, oldPassword));
			String encryptedNewPass = (SecureUtils.desEncrypt(key, newPassword));
			params.put("OldPassword", encryptedOldPass);
			params.put("NewPassword", encryptedNewPass);
		}catch(Exception e){
			Log.e(getClass().getSimpleName(), "error in member api :" + e, e);
			throw new MusicPlayAlongAPIException(e);
		}

		cfgBuilder.setServiceName("api/Member/EditPwd").setTokenId(tokenId).setParameters(params);

		setApiConfig(cfgBuilder.create());
		
		// The response payload is a plain String rather than a UserInfo.
		Type type = new TypeToken<PackedData<String>>(){}.getType();
		PackedData<String> result = (PackedData<String>) doRequest(type);
		
		if (result == null) {
			result = null;
		}
		
		return result;
	}
}
