/*
 * Prepares a request that carries an email address and reads back a user record: beforeCallApi
 * tells the config to expect a PackedData of GartetorUser and puts the address under the Email
 * key, and onCalled unwraps that envelope.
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

public class EmailForgetPwdWork implements ApiWorkV3<GartetorUser>{
    /**
     * Address given at construction and sent unchanged.
     */
    private String email;
    public EmailForgetPwdWork(String emailAdderss){
        this.email = emailAdderss;
        
    }
	
	@Override
	public void beforeCallApi(Context ctx, RestAPIConfig apiCfg,
			Map<String, Object> params) throws Exception {
		// The anonymous TypeToken subclass keeps the generic type at runtime, so the response is
		// parsed as PackedData of GartetorUser.
		Type type =  new TypeToken<PackedData<GartetorUser>>(){}.getType();
		apiCfg.setEntityType(type);
		params.put("Email", email);
	}

	@Override
	public GartetorUser onCalled(Context ctx, PackedData<GartetorUser> packedData)
			throws Exception {
		// A null envelope yields null instead of a NullPointerException; otherwise whatever
		// getData holds is returned, which may itself be null.
		return packedData != null ? packedData.getData() : null;
	}

}
