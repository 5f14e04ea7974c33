/*
 * Makes one user instrument the selected one. It clears the selected flag on every row whose
 * "checked" column is true, then sets the flag on the row with the given id and saves it. It
 * returns that row converted, or null when no row has the id.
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

public class UpdateSelectedInstrumentWork implements DataWorkV3<GartetorInstrument> {
    /**
     * Primary key of the instrument row to mark as selected.
     */
    private String selectInstrumentId;

    public UpdateSelectedInstrumentWork(String selectedId) {
        this.selectInstrumentId = selectedId;
    }

    @Override
    public GartetorInstrument doWork(Context ctx, GartetorDBHelper dbHelper) throws MusicPlayAlongAPIException {
        GartetorInstrument instrument;
        RuntimeExceptionDao<UserInstrumentTable, String> dao = dbHelper.getUserInstrumentDao();

        //Clear old selected state
        List<UserInstrumentTable> olds = dao.queryForEq("checked", true);
        // Null entries are skipped; each other checked row is unmarked and saved one by one.
        for (UserInstrumentTable uit : olds) {
            if (uit == null) {
                continue;
            }
            uit.setSelected(false);
            dao.update(uit);
        }

        // Clearing happens before this lookup, so an unknown id leaves no instrument selected.
        // Passing the id that was already selected clears it and then sets it again.
        UserInstrumentTable entity = dao.queryForId(selectInstrumentId);
        if (entity != null) {
            entity.setSelected(true);
            dao.update(entity);

            instrument = GartetorInstrumentConverter.convertTo(entity);
        } else {
            instrument = null;
        }

        return instrument;
    }
}
