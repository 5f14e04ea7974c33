/*
 * Looks up the user's country name over the network by IP and saves it in shared preferences as
 * the position name. It reports success with the task id, or failure with ID_SYNC_FAILURE.
 */
package com.milador.musicplayalong.datasynchronizer;

import android.content.Context;
import android.text.TextUtils;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.api.ApiWorkerV3;
import com.milador.musicplayalong.apiwork.sys.CountryNameByIPWork;

public class UserCountrySynchronizer extends BaseDataSynchronizer {
    public UserCountrySynchronizer(int task_id) {
        super(task_id);
    }

    @Override
    protected int syncDataWithNetwork(Context context) {
        ApiWorkerV3.Builder<String> builder = new ApiWorkerV3.Builder<>(context.getApplicationContext());
        builder.setApiId(R.string.api_sys_country_by_ip).setApiWork(new CountryNameByIPWork());
        ApiWorkerV3<String> worker = builder.build();
        try {
            String name = worker.call();
            // A null or empty name leaves the stored value unchanged, but the run still counts as
            // a success and updateToWait is still called.
            if(!TextUtils.isEmpty(name)) {
                SharedPrefManager prefManager = SharedPrefManager.shared();
                prefManager.setPositionName(name);
            }
            updateToWait(context);
            return getTaskId();
        } catch (Exception e) {
            e.printStackTrace();
            return ID_SYNC_FAILURE;
        }
    }
}
