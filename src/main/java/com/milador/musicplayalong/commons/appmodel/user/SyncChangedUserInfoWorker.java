/*
 * Background job that pushes an edited UserInfo to the server through MemberAPI and returns the
 * server's copy of it.
 */
package com.milador.musicplayalong.commons.appmodel.user;

import android.content.Context;

import com.milador.musicplayalong.commons.api.PackedData;
import com.milador.musicplayalong.common.appmodel.background.BaseModelWorker;
import com.milador.musicplayalong.user.api.MemberAPI;
import com.milador.musicplayalong.user.api.entity.UserInfo;

public class SyncChangedUserInfoWorker extends BaseModelWorker<UserInfo> {

    private UserInfo data;

    public SyncChangedUserInfoWorker(Context appCtx, UserInfo info) {
        super(appCtx);
        data = info;
    }

    @Override
    public UserInfo call() throws Exception {
        MemberAPI api = new MemberAPI(context);
        PackedData<UserInfo> result = api.updateUserInfoToServer(data);
        // Yields null both when no response came back and when the response reports failure, so
        // callers cannot tell the two apart.
        return (result != null && result.isSuccessful()) ? result.getData() : null;

    }
}
