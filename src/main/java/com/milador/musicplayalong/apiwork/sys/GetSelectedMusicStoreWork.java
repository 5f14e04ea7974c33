/*
 * Decides which music store counts as selected by trying three sources in turn. First it looks for
 * a store row whose "checked" column is true. Next it looks for a store whose id equals the id of
 * the checked user instrument. Last it looks for a store whose id equals the logged-in user's
 * instrument value. When a fallback finds a store, that store is flagged selected and saved. The
 * result is null only when all three lookups fail.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.api.DataWorkV3;
import com.milador.musicplayalong.common.appmodel.AppModelHelper;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.MusicStore;
import com.milador.musicplayalong.common.appmodel.entity3.UserInstrumentTable;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.List;

public class GetSelectedMusicStoreWork implements DataWorkV3<MusicStore> {

    @Override
    public MusicStore doWork(Context ctx, GartetorDBHelper dbHelper) throws MusicPlayAlongAPIException {
        RuntimeExceptionDao<MusicStore, String> mDao = dbHelper.getMusicStoreDao();

        MusicStore ms = null;
        List<MusicStore> selecteds = mDao.queryForEq("checked", true);
        if (selecteds != null && !selecteds.isEmpty()) {
            ms = selecteds.get(0);
        }

        if (ms == null) {//If still not selected, query from instrument selected result
            RuntimeExceptionDao<UserInstrumentTable, String> instDao = dbHelper.getUserInstrumentDao();
            List<UserInstrumentTable> selectedInsts = instDao.queryForEq("checked", true);
            if (selectedInsts != null && !selectedInsts.isEmpty()) {
                UserInstrumentTable uit = selectedInsts.get(0);
                String instId = uit.getId();
                if (!TextUtils.isEmpty(instId)) {
                    // The instrument row's id is used directly as the music store's primary key.
                    // queryForId gives null when no store has that id, which leaves ms null for
                    // the next fallback.
                    ms = mDao.queryForId(instId);
                    if (ms != null) {
                        ms.setSelected(true);
                        // Writes the selected flag to the database so it is stored and not only
                        // held on this object.
                        mDao.update(ms);
                    }
                }
            }
        }

        if (ms == null) {//If still not selected, query from current login user
            // The helper is taken from the application context, not the caller's context, to read
            // the current login user.
            AppModelHelper modelHelper = AppModelHelper.appModelHelper(ctx.getApplicationContext());
            GartetorUser user = modelHelper.getUser();
            if (user != null && !TextUtils.isEmpty(user.getInstrument())) {
                ms = mDao.queryForId(user.getInstrument());
                if (ms != null) {
                    ms.setSelected(true);
                    mDao.update(ms);
                }
            }
        }


        // May be null when no checked store exists, no instrument-linked store exists and the user
        // has no matching instrument store.
        return ms;
    }
}
