/*
 * Sets up a server API call that sends an instrument id and a list of interest ids, and returns
 * the server's string reply. beforeCallApi sets the response type to PackedData<String> and fills
 * the request parameters. onCalled then returns the data field of the parsed reply, or null when
 * no reply was parsed.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class SetInstrumentNInterestsWork implements ApiWorkV3<String> {
    private String instrumentId;
    private List<String> interestIds;

    public SetInstrumentNInterestsWork(String instruId, List<String> interIds) {
        this.instrumentId = instruId;
        this.interestIds = interIds;
    }

    @Override
    public void beforeCallApi(Context ctx, RestAPIConfig apiCfg, Map<String, Object> params) throws Exception {
        // The anonymous TypeToken subclass keeps the generic argument, so the response is parsed
        // as PackedData<String> rather than a raw PackedData.
        Type type = new TypeToken<PackedData<String>>() {
        }.getType();
        apiCfg.setEntityType(type);

        String instru = this.instrumentId;
        String inters = null;
        if (interestIds != null) {
            StringBuffer sb = new StringBuffer();
            int count = interestIds.size();
            // Joins non-null ids with commas, so ["a", "b"] gives "a,b". A null first entry is
            // skipped but the next entry still gets a leading comma, so [null, "b"] gives ",b". An
            // empty list gives "".
            for (int i = 0; i < count; i++) {
                if (i == 0 && interestIds.get(i) != null) {
                    sb.append(interestIds.get(i));
                } else if (interestIds.get(i) != null) {
                    sb.append(",").append(interestIds.get(i));
                }
            }
            inters = sb.toString();
        }

        // A null instrument id or a null interest list leaves out that parameter instead of
        // sending it; an empty string is still sent.
        if (instru != null) {
            params.put("Instrument", instru);
        }
        if (inters != null) {
            params.put("Category", inters);
        }
    }

    @Override
    public String onCalled(Context ctx, PackedData<String> packedData) throws Exception {
        return packedData != null ? packedData.getData() : null;
    }
}
