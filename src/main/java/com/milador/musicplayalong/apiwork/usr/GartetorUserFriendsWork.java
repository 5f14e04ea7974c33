/*
 * Fetches the friend list of the member given by userId. beforeCallApi sets the reply type and
 * sends the id as MemberNo; onCalled returns the parsed list of users, or null when no envelope
 * was parsed.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

public class GartetorUserFriendsWork implements ApiWorkV3<List<GartetorUser>> {

    private String userId;

    public GartetorUserFriendsWork(String userId) {
        this.userId = userId;
    }

    @Override
    public void beforeCallApi(final Context context, final RestAPIConfig config, final Map<String, Object> jsonParamsMap) throws Exception {
        // The TypeToken keeps the generic PackedData<List<GartetorUser>> type for parsing the
        // reply.
        config.setEntityType(new TypeToken<PackedData<List<GartetorUser>>>() {
        }.getType());
        jsonParamsMap.put("MemberNo", userId);
    }

    @Override
    public List<GartetorUser> onCalled(final Context context, final PackedData<List<GartetorUser>> data) throws Exception {
        // The payload may be null even when the envelope is not, so callers can get null either
        // way.
        if (data != null) {
            return data.getData();
        }
        return null;
    }

}
