/*
 * Background job that fetches the member's profile from the server: call() creates a MemberAPI on
 * the inherited context and passes the token id given at construction, returning its UserInfo as
 * the job result.
 */
package com.milador.musicplayalong.commons.appmodel.user;

import android.content.Context;

import com.milador.musicplayalong.common.appmodel.background.BaseModelWorker;
import com.milador.musicplayalong.user.api.MemberAPI;
import com.milador.musicplayalong.user.api.entity.UserInfo;

/**
 * 用來取得使用《MusicPlayAlong》會員身份資料的worker。
 * <p>
 * 注意：使用member api 取得使用《MusicPlayAlong》會員身份資料 必須要輸入 tokenid
 * </p>
 */
@SuppressWarnings("WeakerAccess")
public class GetRemoteUserInfoWorker extends BaseModelWorker<UserInfo> {

    /**
     * Stored from the constructor instead of being taken from the base worker, so the caller
     * chooses which token is queried.
     */
    private String tokenId;

    /**
     * @param appCtx
     *            application context
     * @param tokenId
     *            使用者身份carmine token id
     */
    public GetRemoteUserInfoWorker(Context appCtx, String tokenId) {
        super(appCtx);
        this.tokenId = tokenId;
    }

    @Override
    public UserInfo call() throws Exception {

        MemberAPI api = new MemberAPI(context);
        return api.getUserInfoFromServer(tokenId);
    }
}
