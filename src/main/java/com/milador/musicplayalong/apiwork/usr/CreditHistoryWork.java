/*
 * Wraps the credit history API call. beforeCallApi registers the nested envelope type for parsing,
 * and onCalled returns the list of credit entries carried inside the parsed envelope.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.entity3.CreditHistory;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class CreditHistoryWork implements ApiWorkV3<java.util.List<CreditHistory>> {

    @Override
    public void beforeCallApi(Context ctx, RestAPIConfig apiCfg, Map<String, Object> parameters) throws Exception
    {
        // Built as an anonymous subclass so the generic type argument survives erasure and reaches
        // the parser intact.
        Type type = new TypeToken<PackedData<List<CreditHistory>>>() {
        }.getType();

        apiCfg.setEntityType(type);
    }

    @Override
    public List<CreditHistory> onCalled(Context ctx, PackedData<List<CreditHistory>> obj) throws Exception
    {
        // Returns null when no envelope was parsed; the envelope's success flag is not checked
        // here.
        return obj != null ? obj.getData() : null;
    }

}
