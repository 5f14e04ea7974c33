/*
 * Wraps the redeem history API call. Before the call it tells the request config which generic
 * type to parse the response into. After the call it takes the list out of the response envelope.
 */
package com.milador.musicplayalong.apiwork.redeem;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.entity3.RedeemHistory;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class RedeemHistoryWork implements ApiWorkV3<List<RedeemHistory>> {

    @Override
    public void beforeCallApi(Context ctx, RestAPIConfig apiCfg, Map<String, Object> parameters) throws Exception
    {
        // The anonymous TypeToken subclass keeps the full nested generic type, which a plain class
        // literal would lose to erasure.
        Type type = new TypeToken<PackedData<List<RedeemHistory>>>() {
        }.getType();

        apiCfg.setEntityType(type);
    }

    @Override
    public List<RedeemHistory> onCalled(Context ctx, PackedData<List<RedeemHistory>> obj) throws Exception
    {
        // A null envelope gives null rather than an exception; otherwise the data field is
        // returned as is.
        return obj != null ? obj.getData() : null;
    }

}
