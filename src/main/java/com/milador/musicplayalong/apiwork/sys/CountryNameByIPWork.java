/*
 * Looks up a country name through the ApiWorkV3 interface: beforeCallApi only sets the response
 * type to PackedData<String> and adds no parameters, and onCalled returns the string payload
 * unchanged.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class CountryNameByIPWork implements
        ApiWorkV3<String> {
    @Override
    public void beforeCallApi(Context appContext, RestAPIConfig apiConfig, Map<String, Object> parameters) throws Exception {
        apiConfig.setEntityType(new TypeToken<PackedData<String>>() {}.getType());
    }

    @Override
    public String onCalled(Context appContext, PackedData<String> data) throws Exception {
        return data.getData();
    }
}
