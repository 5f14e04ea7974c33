/*
 * Requests one page of dealers for a city: the constructor stores the city id and page number, and
 * preExecute sets the response type and sends them with an optional LatLng. onExecuted returns the
 * data of a successful response, else null.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MiladorAPIExecutionHandler;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.entity3.DealerDataSet;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class DealerPageWork implements
        MiladorAPIExecutionHandler<PackedData<DealerDataSet>, DealerDataSet> {
    private String cityId;
    private int page;

    /**
     * Leaves cityId null and page 0, which preExecute then sends as they are.
     */
    public DealerPageWork() {
        super();
    }

    public DealerPageWork(String cityId, int page) {
        super();
        this.cityId = cityId;
        this.page = page;
    }

    @Override
    public DealerDataSet onExecuted(Context context,
                                 PackedData<DealerDataSet> packedData) throws Exception {
        if (packedData != null && packedData.isSuccessful()) {
            return packedData.getData();
        }
        return null;
    }

    @Override
    public void preExecute(Context context, MiladorAPIExecutor executor)
            throws Exception {
        executor.setEntityType(new TypeToken<PackedData<DealerDataSet>>() {}.getType());
        executor.setJsonParameters(getParams(cityId, page));
    }

    /**
     * Builds the parameters from its arguments, not the fields, so a caller can use it for any
     * city and page. CityID and PageNum are always present, and HashMap accepts a null CityID.
     * LatLng, written as latitude,longitude such as 25.03,121.56, is added only when both stored
     * coordinates are non-empty.
     */
    public Map<String, Object> getParams(String cityId, int page) {
        Map<String, Object> params = new HashMap<>();
        params.put("CityID", cityId);
        params.put("PageNum", page);

        SharedPrefManager sharedPrefManager = SharedPrefManager.shared();
        String latitude = sharedPrefManager.getLastLatitude();
        String longitude = sharedPrefManager.getLastLongitude();
        // No position info
        if(TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude))
            return params;

        String latlng = latitude + "," + longitude;
        params.put("LatLng", latlng);

        return params;
    }

    @Override
    public void handleError(Context context,
                            MusicPlayAlongAPIException exception) {

    }

}
