/*
 * Requests access to one avatar image by id and returns the image list from the reply. After a
 * reply that carries data, it forces a data-sync task through MiladorDataSyncHelper.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.app.datasync.MiladorDataSyncHelper;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorImage;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

public class AvatarAccessWork implements ApiWorkV3<List<GartetorImage>>{
    private String avatarId;

    public AvatarAccessWork(final String avatarId) {
        this.avatarId = avatarId;
    }

    @Override
    public void beforeCallApi(final Context context, final RestAPIConfig config, final Map<String, Object> jsonParamsMap) throws Exception {
        config.setEntityType(new TypeToken<PackedData<List<GartetorImage>>>() {}.getType());
        // avatarId is sent as ImgID exactly as given, with no check.
        jsonParamsMap.put("ImgID", avatarId);
    }

    @Override
    public List<GartetorImage> onCalled(final Context context, final PackedData<List<GartetorImage>> data) throws Exception {
        // The sync starts only when the reply carries a payload; a null envelope or null payload
        // returns null without syncing.
        if(data != null && data.getData() != null){
            //forced to sync the data.
            MiladorDataSyncHelper.getInstance().forceStartingSyncTask(context, 1);
            return data.getData();
        }
        return null;
    }

}
