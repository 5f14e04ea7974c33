/*
 * Returns the user interests stored locally, calling the user-interests API through
 * UserInterestSetWork only when the local table is empty. After a call that yields a payload, the
 * table is read again, so the returned list comes from the database rather than from the API
 * payload.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.utility.AppUtils;
import com.milador.lib.utility.ErrorUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.api.ApiWorkerV3;
import com.milador.musicplayalong.api.DataWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.PackedUserInterest;
import com.milador.musicplayalong.common.appmodel.entity3.UserInterest;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.List;

public class GetUserInterestWork implements DataWorkV3<List<UserInterest>> {

    @Override
    public List<UserInterest> doWork(Context appContext, GartetorDBHelper dbHelper) throws MusicPlayAlongAPIException {
        RuntimeExceptionDao<UserInterest, String> userinterestsDao = dbHelper.getUserInterestDao();
        List<UserInterest> ret = userinterestsDao.queryForAll();
        // A null or empty table triggers the remote fetch; a non-empty table is returned without
        // any network call.
        if(ret == null || ret.isEmpty()) {
        ApiWorkerV3.Builder<PackedUserInterest> apiBuilder = new ApiWorkerV3.Builder<PackedUserInterest>(appContext);
            PackedUserInterest packedUserInterest = null;
            apiBuilder.setApiId(R.string.api_sys_user_interests)
                    .setApiWork(new UserInterestSetWork());
            ApiWorkerV3<PackedUserInterest> packedInterestWorker = apiBuilder.build();
            try {
                packedUserInterest = packedInterestWorker.call();
                // A null payload leaves ret as the earlier empty or null local result.
                if(packedUserInterest != null){
                    ret = userinterestsDao.queryForAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure is converted to a MusicPlayAlongAPIException, its message is looked
                // up for the device country code, and the converted exception is rethrown; an
                // SQLException from that lookup is only printed and does not stop the rethrow.
                MusicPlayAlongAPIException apiException = ErrorUtils.convertToApiException(e);
                try {
                    ErrorUtils.getErrorMessage(appContext, apiException, AppUtils.getCountryCode());
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
                throw apiException;
            }
        }

        return ret;
    }

}
