/*
 * Sends a password-reset request built from an account, a login type, a verification code and a
 * new password. preExecute asks getParams for the parameters and tells the executor to parse the
 * reply as PackedData of GartetorUser. getParams passes the new password through encryptData and
 * adds the device id and device name. When the reply reports failure, onExecuted turns its status
 * into a GartetorApiFailureExceptionV3, passes it through ErrorUtils.getErrorMessage and throws
 * it.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MiladorAPIExecutionHandler;
import com.milador.lib.utility.AppUtils;
import com.milador.lib.utility.ErrorUtils;
import com.milador.lib.utility.SecureUtils;
import com.milador.musicplayalong.api.GartetorApiFailureExceptionV3;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ResetPasswordWork implements MiladorAPIExecutionHandler<PackedData<GartetorUser>, GartetorUser> {

	private String	account;
	private String	loginType;
	private String	verifyCode;
	private String	password;

	public ResetPasswordWork(String account, String loginType, String verifyCode, String password) {

		this.account = account;
		this.loginType = loginType;
		this.verifyCode = verifyCode;
		this.password = password;
	}

	/**
	 * Leaves every field null, so preExecute would send null values under each key.
	 */
	public ResetPasswordWork() {
	}

	@Override
	public void preExecute(Context context, MiladorAPIExecutor executor) throws Exception {

		Type type = new TypeToken<PackedData<GartetorUser>>() {
		}.getType();
		executor.setEntityType(type);
		// Raw cast, because a HashMap<String, String> cannot be assigned to Map<String, Object>
		// directly.
		Map<String, Object> params = (Map) getParams(context, account, loginType, verifyCode, password);
		executor.setJsonParameters(params);
	}

	@Override
	public GartetorUser onExecuted(Context context, PackedData<GartetorUser> result) throws Exception {

		// A missing reply returns null without throwing.
		if (null == result) {
			return null;
		} else if (!result.isSuccessful()) {
			
		     GartetorApiFailureExceptionV3 e = new GartetorApiFailureExceptionV3(); 
		     // A null or empty status leaves the error code unset. A non-numeric status such as
		     // "E1" makes parseInt throw NumberFormatException instead of the API failure
		     // exception.
		     if (!TextUtils.isEmpty(result.getStatus())) {
		      e.setErrorCode(Integer.parseInt(result.getStatus()));
		     }
		     // The cast requires getErrorMessage to return a GartetorApiFailureExceptionV3, and
		     // that returned object is the one thrown.
		     e = (GartetorApiFailureExceptionV3) ErrorUtils.getErrorMessage(context, e);
		     throw e;

		} else {
			if (null == result.getData()) {
				return null;
			} else {
				return null;
			}
		}
	}

	/**
	 * Package-private static helper that DES-encrypts the text with the key from
	 * SecureUtils.getDESKey(null, 0) and returns the encrypted string.
	 */
	static String encryptData(String data) {

		String key = SecureUtils.getDESKey(null, 0);
		String encripData = null;
		try {
			encripData = SecureUtils.desEncrypt(key, data);
		}
		catch (Exception e) {
			Log.e("Error", "encrypt data fail: " + e);
			encripData = data;
		}

		return encripData;
	}
	
	/**
	 * Takes its values as arguments rather than reading the fields, so it can also be called on
	 * its own. Context is needed only for the device id.
	 */
	public HashMap<String, String> getParams(Context context, 
		      String account, String loginType, String verifyCode, String password) {
		     
		     HashMap<String, String> params = new HashMap<String, String>();
		     params.put("Account", account);
		     params.put("LoginType", loginType);
		     params.put("VerifyCode", verifyCode);
		     params.put("NewPassword", encryptData(password));
		     params.put("DeviceID", GartetorUtils.getDeviceID(context));
		     params.put("DeviceName", AppUtils.getDeviceName());
		     
		     return params;
		    }

	@Override
	public void handleError(Context context, MusicPlayAlongAPIException exception) {

	}
}
