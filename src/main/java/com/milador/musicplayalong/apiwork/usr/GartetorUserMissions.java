/*
 * Fetches the mission bundle of the member given by userId. beforeCallApi sets the type the reply
 * is parsed into and adds the id as MemberNo; onCalled returns the payload of the parsed envelope,
 * or null when there is none.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.entity3.PackedMissions;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class GartetorUserMissions implements ApiWorkV3<PackedMissions> {

    private String userId;

    public GartetorUserMissions(final String userId) {
        this.userId = userId;
    }

    @Override
    public void beforeCallApi(final Context context, final RestAPIConfig config, final Map<String, Object> jsonParamsMap) throws Exception {
        config.setEntityType(new TypeToken<PackedData<PackedMissions>>() {
        }.getType());
        jsonParamsMap.put("MemberNo", userId);
    }

    @Override
    public PackedMissions onCalled(final Context context, final PackedData<PackedMissions> data) throws Exception {
        // The payload may be null even when the envelope is present.
        if (data != null) {
            return data.getData();
        }
        return null;
    }

}
