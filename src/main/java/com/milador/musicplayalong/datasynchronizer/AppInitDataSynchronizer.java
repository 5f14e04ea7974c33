package com.milador.musicplayalong.datasynchronizer;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.apiwork.sys.AppInitWork;
import com.milador.musicplayalong.common.appmodel.entity3.AppInitData;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.ExecutorUtils;

/**
 * Requests app-init data from the server, sending the stored token and the app store id. It
 * reports success with its task id when the server returns a result. The default task id is 13,
 * the id that CodeListSynchronizer enables once the code list has been fetched.
 */
public class AppInitDataSynchronizer extends SimpleRemoteDataSynchronizer {

    public AppInitDataSynchronizer() {
        this(13);
    }

    private AppInitDataSynchronizer(int taskId) {
        super(taskId);
    }

    @Override
    public int doSyncData(Context context) {

        MiladorAPIExecutor executor = ExecutorUtils.apiExecutor(
                context.getApplicationContext(), R.string.api_sys_app_init_data);

        String token = SharedPrefManager.shared().getTokenId();

        AppInitWork work = new AppInitWork(
                GartetorUtils.getAppStoreId(context.getApplicationContext()));

        // A Throwable, errors included, is printed and leaves result null, which becomes
        // ID_SYNC_FAILURE. Apart from this null check, the returned data is not used here.
        AppInitData result = null;
        try {
            result = (AppInitData) executor.setToken(token).setExecutionHandler(work).execute();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        if (result != null) {
            return getTaskId();
        }
        return ID_SYNC_FAILURE;
    }
}
