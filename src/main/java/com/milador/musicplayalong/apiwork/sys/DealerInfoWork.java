/*
 * Requests dealer information near the user's last stored location: preExecute sets the response
 * type and, when a location is known, sends it as LatLng. onExecuted returns the data of a
 * successful response, else null.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MiladorAPIExecutionHandler;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.entity3.DealerInfo;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class DealerInfoWork implements
        MiladorAPIExecutionHandler<PackedData<DealerInfo>, DealerInfo> {
    @Override
    public DealerInfo onExecuted(Context context,
                                 PackedData<DealerInfo> packedData) throws Exception {
        if (packedData != null && packedData.isSuccessful()) {
            return packedData.getData();
        }
        return null;
    }

    @Override
    public void preExecute(Context context, MiladorAPIExecutor executor)
            throws Exception {
        executor.setEntityType(new TypeToken<PackedData<DealerInfo>>() {
        }.getType());

        Map<String, String> params = getParams();
        // With no stored location, the request is sent with no JSON parameters; the raw Map cast
        // passes the String-valued map to setJsonParameters.
        if(params != null)
            executor.setJsonParameters((Map) params);
    }

    /**
     * Joins the stored coordinates with a comma, so latitude 25.03 and longitude 121.56 give
     * 25.03,121.56. Returns null when either one is null or empty, which preExecute reads as no
     * parameters.
     */
    public Map<String, String> getParams() {
        SharedPrefManager sharedPrefManager = SharedPrefManager.shared();
        String latitude = sharedPrefManager.getLastLatitude();
        String longitude = sharedPrefManager.getLastLongitude();
        // No position info
        if(TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude))
            return null;

        String latlng = latitude + "," + longitude;
        Map<String, String> params = new HashMap<>();
        params.put("LatLng", latlng);

        return params;
    }

    @Override
    public void handleError(Context context,
                            MusicPlayAlongAPIException exception) {

    }
}
