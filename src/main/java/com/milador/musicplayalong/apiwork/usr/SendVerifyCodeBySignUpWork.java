/*
 * Asks the server to send a sign-up verification code to a phone number. preExecute sends
 * "CountryCode" and "Phone" and tells the executor to parse the reply as PackedData of String.
 * onExecuted returns null for a missing reply. For an unsuccessful reply it throws a
 * GartetorApiFailureExceptionV3 whose error code comes from the reply status and which has been
 * passed through ErrorUtils.getErrorMessage.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MiladorAPIExecutionHandler;
import com.milador.lib.utility.ErrorUtils;
import com.milador.musicplayalong.api.GartetorApiFailureExceptionV3;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Hashtable;
import java.util.Map;

public class SendVerifyCodeBySignUpWork implements MiladorAPIExecutionHandler<PackedData<String>, String> {

	private String	countryCode;
	private String	phone;

	public SendVerifyCodeBySignUpWork(String countryCode, String phone) {

		this.countryCode = countryCode;
		this.phone = phone;
	}

	@Override
	public void preExecute(Context context, MiladorAPIExecutor executor) throws Exception {

		Type type = new TypeToken<PackedData<String>>() {
		}.getType();
		executor.setEntityType(type);
		// Hashtable throws NullPointerException on null values, so both countryCode and phone must
		// be set.
		Map<String, Object> params = new Hashtable<String, Object>();
		params.put("CountryCode", countryCode);
		params.put("Phone", phone);
		executor.setJsonParameters(params);
	}

	@Override
	public String onExecuted(Context context, PackedData<String> result) throws Exception {

		// A null reply is treated as nothing to report and returns null.
		if (null == result) {
			return null;
		} else if (!result.isSuccessful()) {
			GartetorApiFailureExceptionV3 e = new GartetorApiFailureExceptionV3(); 
		     // The status is parsed only when it is non-empty, and a non-numeric status throws
		     // NumberFormatException from parseInt.
		     if (!TextUtils.isEmpty(result.getStatus())) {
		      e.setErrorCode(Integer.parseInt(result.getStatus()));
		     }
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

	@Override
	public void handleError(Context context, MusicPlayAlongAPIException exception) {

	}
}
