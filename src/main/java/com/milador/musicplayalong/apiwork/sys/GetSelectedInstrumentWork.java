/*
 * Finds the user instrument whose "checked" column is true in the local database and converts it
 * to a GartetorInstrument. It returns null when no row is marked, and it makes no network call.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.api.DataWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorInstrument;
import com.milador.musicplayalong.common.appmodel.entity3.UserInstrumentTable;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.List;

public class GetSelectedInstrumentWork implements DataWorkV3<GartetorInstrument> {

    @Override
    public GartetorInstrument doWork(Context ctx, GartetorDBHelper dbHelper) throws MusicPlayAlongAPIException {
        RuntimeExceptionDao<UserInstrumentTable, String> dao = dbHelper.getUserInstrumentDao();
        List<UserInstrumentTable> uits = dao.queryForEq("checked", true);
        UserInstrumentTable uit = null;
        if (uits != null && !uits.isEmpty()) {
            // If more than one row is checked, only the first entry of the returned list is used.
            uit = uits.get(0);
        }

        return uit != null ? GartetorInstrumentConverter.convertTo(uit) : null;
    }
}
