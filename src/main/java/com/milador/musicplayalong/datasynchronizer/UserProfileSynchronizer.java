/*
 * Fetches the signed-in user's profile from the remote API using the stored token and saves it to
 * the shared preferences. doSyncData runs the request synchronously. Any exception is printed and
 * treated as no result, which returns ID_SYNC_FAILURE. A successful sync returns the task id,
 * which the public constructor fixes at 1.
 */
package com.milador.musicplayalong.datasynchronizer;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.apiwork.usr.UserInfoWork;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.util.ExecutorUtils;

public class UserProfileSynchronizer extends SimpleRemoteDataSynchronizer {

    public UserProfileSynchronizer() {
        this(1);
    }

    private UserProfileSynchronizer(int taskId) {
        super(taskId);
    }

    @Override
    public int doSyncData(Context context) {

        GartetorUser user = null;
        String tokenId = SharedPrefManager.shared().getTokenId();

        MiladorAPIExecutor executor = ExecutorUtils.apiExecutor(context, R.string.api_usr_get_info);
        executor.setToken(tokenId).setExecutionHandler(new UserInfoWork());

        try {
            user = (GartetorUser) executor.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The preferences are changed only when a user object came back, so a failed request
        // leaves the saved profile as it was.
        if (user != null) {
            SharedPrefManager.shared().updateUserPreference(user);
            return getTaskId();
        }
        return ID_SYNC_FAILURE;
    }
}
