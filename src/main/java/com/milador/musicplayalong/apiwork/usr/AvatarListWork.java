/*
 * Fetches a list of avatar images, for one member when a user id is given. preExecute sets the
 * reply type and optional parameters on the executor. onExecuted returns the payload only for a
 * successful reply, and handleError does nothing.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorImage;
import com.google.gson.reflect.TypeToken;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class AvatarListWork implements ModelExecutionHandler<MiladorAPIExecutor,
        PackedData<List<GartetorImage>>,
        List<GartetorImage>> {

    private String userId;

    public AvatarListWork() {
    }

    public AvatarListWork(final String userId) {
        this.userId = userId;
    }

    @Override
    public void preExecute(final Context context, final MiladorAPIExecutor task) throws Exception {
        task.setEntityType(new TypeToken<PackedData<List<GartetorImage>>>() {
        }.getType());
        // With the no-argument constructor or an empty id, no JSON parameters are set at all. The
        // check also keeps a null id out of the Hashtable, which rejects null values.
        if (!TextUtils.isEmpty(userId)) {
            Map<String, Object> params = new Hashtable<String, Object>();
            params.put("MemberNo", userId);
            task.setJsonParameters(params);
        }
    }

    @Override
    public List<GartetorImage> onExecuted(final Context context, final PackedData<List<GartetorImage>> data) throws Exception {
        // A null envelope and an unsuccessful reply both give null, so callers see the same result
        // for either case.
        return data != null && data.isSuccessful() ? data.getData() : null;
    }

    @Override
    public void handleError(final Context context, final MusicPlayAlongAPIException e) {

    }
}
