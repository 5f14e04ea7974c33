/*
 * Prepares a request that carries a phone number and reads back a user record: beforeCallApi sets
 * the expected response type and puts the number under the Phone key, and onCalled unwraps the
 * PackedData envelope.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class PhoneForgetPwdWork implements ApiWorkV3<GartetorUser> {
    private String phone;

    public PhoneForgetPwdWork(String phoneNum) {
        this.phone = phoneNum;
    }

	@Override
	public void beforeCallApi(Context ctx, RestAPIConfig apiCfg,
			Map<String, Object> params) throws Exception {
		// The anonymous subclass keeps the generic type at runtime, so the response is parsed as
		// PackedData of GartetorUser.
		Type type = new TypeToken<PackedData<GartetorUser>>() {
		}.getType();
		apiCfg.setEntityType(type);
		params.put("Phone", phone);		
	}

	@Override
	public GartetorUser onCalled(Context ctx, PackedData<GartetorUser> packedData)
			throws Exception {
		// A null envelope yields null; otherwise getData is returned, which may also be null.
		return packedData != null ? packedData.getData() : null;
	}

}
