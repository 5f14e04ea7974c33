/*
 * Defines the call that fetches the server's list of update times. beforeCallApi sets
 * PackedData<List<ApiUpdateTime>> as the reply type and adds no parameters. onCalled returns the
 * list unchanged, without storing anything.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.entity3.ApiUpdateTime;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class ApiUpdateTimeWork implements ApiWorkV3<List<ApiUpdateTime>> {

    @Override
    public void beforeCallApi(Context context, RestAPIConfig config, Map<String, Object> params) throws Exception {
        config.setEntityType(new TypeToken<PackedData<List<ApiUpdateTime>>>(){}.getType());
    }

    @Override
    public List<ApiUpdateTime> onCalled(Context context, PackedData<List<ApiUpdateTime>> returnObject) throws Exception {
        // A null reply throws NullPointerException here rather than returning null.
        return returnObject.getData();
    }
}
