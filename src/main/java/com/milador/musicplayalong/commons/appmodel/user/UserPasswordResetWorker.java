/*
 * Background job that changes a member's password: call() hands the token id and the old and new
 * passwords to MemberAPI.changeUserPassword and returns the wrapped PackedData response unchanged,
 * so checking success and reading any message is left to whoever consumes the result.
 */
package com.milador.musicplayalong.commons.appmodel.user;

import android.content.Context;

import com.milador.musicplayalong.commons.api.PackedData;
import com.milador.musicplayalong.common.appmodel.background.BaseModelWorker;
import com.milador.musicplayalong.user.api.MemberAPI;

@SuppressWarnings("WeakerAccess")
public class UserPasswordResetWorker extends BaseModelWorker<PackedData<String>> {

    private String tokenId;
    private String oldPassword;
    private String newPassword;

    public UserPasswordResetWorker(Context appCtx, String tokenId, String oldPassword, String newPassword) {
        super(appCtx);
        this.tokenId = tokenId;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    public PackedData<String> call() throws Exception {
        MemberAPI api = new MemberAPI(context);
        return api.changeUserPassword(tokenId, oldPassword, newPassword);
    }
}
