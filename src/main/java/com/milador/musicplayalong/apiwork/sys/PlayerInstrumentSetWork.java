/*
 * Syncs the player instrument list from a server response into the local player instrument table.
 * beforeCallApi sets the response type to PackedData of PackedInstrument, and onCalled forwards a
 * non-null payload to onPlayerInstrument. That method saves the payload's update time under the
 * PlayerIns API id and converts each instrument into a table row. It downloads the row's icon and
 * a white variant, then inserts new rows or updates existing ones while keeping their selected
 * flag. Stored rows absent from the payload are left in place.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ApiUpdateTime;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorInstrument;
import com.milador.musicplayalong.common.appmodel.entity3.PackedInstrument;
import com.milador.musicplayalong.common.appmodel.entity3.PlayerInstrumentTable;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlayerInstrumentSetWork implements ApiWorkV3<PackedInstrument> {

    @Override
    public void beforeCallApi(Context context, RestAPIConfig config, Map<String, Object> parameters) throws Exception {
        Type type = new TypeToken<PackedData<PackedInstrument>>() {}.getType();
        config.setEntityType(type);
    }

    @Override
    public PackedInstrument onCalled(Context context, PackedData<PackedInstrument> result) throws Exception {
        PackedInstrument packedData = null;
        // Both the wrapper and its packed data are null-checked, because the packed data's update
        // time is read next.
        if (result != null && result.getData() != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            onPlayerInstrument(context, result.getData(), sdf);
            packedData = result.getData();
        }
        return packedData;
    }

    List<GartetorInstrument> onPlayerInstrument(Context context, PackedInstrument result, SimpleDateFormat sdf) throws Exception {
        ApiUpdateTime time = new ApiUpdateTime();
        // The update time is saved before any row is processed, so it stays recorded even if a
        // later write throws.
        time.setLastTime(new Date(GartetorUtils.dateConvertToDateTimeLong(context, result.getUpdateTime())));
        time.setApiId("PlayerIns");
        ApiUpdateTimeHelper.insertOrUpdateTime(context, time);

        RuntimeExceptionDao<PlayerInstrumentTable, String> dao = GartetorDBHelper.getDatabaseHelper(context).getPlayerInstrumentDao();

        List<GartetorInstrument> dataList = result.getDataList();
        for (GartetorInstrument instrument : dataList) {
            if (instrument != null) {

                // The converted row's getFile holds the local target path, while
                // instrument.getFile() is the remote address the icon is downloaded from.
                PlayerInstrumentTable playerIns = GartetorInstrumentConverter.preparesPlayerData(context, instrument);

                // Downloads run only when the converter produced a target path. Any download
                // failure is printed, and the row is still saved with the path the converter set.
                if (!TextUtils.isEmpty(playerIns.getFile())) {
                    try {
                        File file = AppUtils.simpleDownloadImageFile(instrument.getFile(), playerIns.getFile());
                        if (file != null) {
                            // The path is taken whenever a File object comes back, without
                            // checking that the file exists.
                            playerIns.setFile(file.getAbsolutePath());
                        }

                        // white variant of the icon
                        if (!TextUtils.isEmpty(instrument.getFile2())) {
                            // The white icon is saved under the second file name with .png
                            // replaced by _white.png, so guitar.png becomes guitar_white.png. Its
                            // path is not stored in the row.
                            String file2Path = GartetorUtils.generateInstrumentFilePath(context, instrument.getFileName2().replace(".png", "_white.png"));
                            AppUtils.simpleDownloadImageFile(instrument.getFile2(), file2Path);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                PlayerInstrumentTable player = dao.queryForId(playerIns.getId());
                if (player == null) {
                    dao.createIfNotExists(playerIns);
                    continue;
                }
                // An existing row keeps the user's selection; every other field comes from the
                // server.
                playerIns.setSelected(player.isSelected());

                dao.update(playerIns);
            }
        }
        return dataList;
    }

}
