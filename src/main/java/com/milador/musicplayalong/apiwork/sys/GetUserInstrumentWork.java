/*
 * Returns the user's instruments from the local table as GartetorInstrument objects, capped at
 * count items. When the table is empty, it first runs the user-instruments API through ApiWorkerV3
 * with UserInstrumentSetWork, then reads the table again. Any failure of that call is converted to
 * a MusicPlayAlongAPIException and rethrown.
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
import com.milador.musicplayalong.common.appmodel.entity3.GartetorInstrument;
import com.milador.musicplayalong.common.appmodel.entity3.PackedInstrument;
import com.milador.musicplayalong.common.appmodel.entity3.UserInstrumentTable;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GetUserInstrumentWork implements DataWorkV3<List<GartetorInstrument>> {
    /**
     * Maximum number of rows to walk through; 0 means no limit.
     */
    private int count;

    public GetUserInstrumentWork(int count) {
        this.count = count;
    }

    @Override
    public List<GartetorInstrument> doWork(Context ctx, GartetorDBHelper dbHelper) throws MusicPlayAlongAPIException {
        RuntimeExceptionDao<UserInstrumentTable, String> dao = dbHelper.getUserInstrumentDao();
        List<UserInstrumentTable> dataSet = dao.queryForAll();
        // Only an empty or missing local table triggers the server call; otherwise the stored rows
        // are used as they are.
        if (dataSet == null || dataSet.isEmpty()) {
            ApiWorkerV3.Builder<PackedInstrument> builder = new ApiWorkerV3.Builder<PackedInstrument>(ctx);
            builder.setApiId(R.string.api_sys_user_instruments)
                    .setApiWork(new UserInstrumentSetWork());
            try {
                // call() runs on the current thread, so the table is re-read only after it
                // returns. A null result skips the re-read and keeps the earlier dataSet.
                PackedInstrument packed = builder.build().call();
                if (packed != null) {
                    dataSet = dao.queryForAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
                MusicPlayAlongAPIException me = ErrorUtils.convertToApiException(e);
                try {
                    // Builds a localized message for the error and the device country code. A
                    // SQLException from that lookup is only printed, so the converted exception is
                    // still thrown below.
                    ErrorUtils.getErrorMessage(ctx, me, AppUtils.getCountryCode());
                } catch (SQLException se) {
                    se.printStackTrace();
                }
                // Rethrowing ends doWork without returning a list, so callers see the failure
                // instead of an empty result.
                throw me;
            }
        }

        List<GartetorInstrument> list = new ArrayList<GartetorInstrument>();
        int index = 0;
        for (UserInstrumentTable data : dataSet) {
            // index counts every row visited, including null rows and rows that fail conversion.
            // With count = 3 and rows [a, null, b, c], the loop stops before c and returns two
            // instruments.
            if (count != 0 && index == count) {
                break;
            }

            if (data != null) {
                GartetorInstrument instrument = GartetorInstrumentConverter.convertTo(data);
                if (instrument != null)
                    list.add(instrument);
            }
            index += 1;
        }

        return list;
    }
}
