/*
 * Requests a sign-up verification code for a member number: beforeCallApi sets the expected
 * response to PackedData of String and puts the id under MemberNo, and onCalled returns the string
 * payload.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class SignUpVerifyingCodeWork implements ApiWorkV3<String> {
    private String userId;

    public SignUpVerifyingCodeWork(String userId){
        this.userId = userId;
    }
    
	@Override
	public void beforeCallApi(Context ctx, RestAPIConfig apiCfg,
			Map<String, Object> params) throws Exception {
		Type type = new TypeToken<PackedData<String>>(){}.getType();
        apiCfg.setEntityType(type);
        params.put("MemberNo", userId);
		
	}

	@Override
	public String onCalled(Context ctx, PackedData<String> packedData)
			throws Exception {
		// Stays null when no envelope arrived, so callers get null rather than an exception.
		String vCode = null;
		if (packedData != null) {
			vCode = packedData.getData();
		}

		return vCode;
	}

}
