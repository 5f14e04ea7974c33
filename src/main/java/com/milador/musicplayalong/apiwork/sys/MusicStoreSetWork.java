/*
 * Syncs the music store catalogue from a server response into the local database. beforeCallApi
 * tells the API config to parse the body as PackedData of PackedMusicStore. onCalled passes a
 * non-null payload to onMusicStore and returns it. onMusicStore records the payload's update time
 * under the MusicStore API id and downloads each store's two images, pointing their URLs at the
 * local files. It then inserts new stores, updates known ones while keeping their selection, and
 * deletes stored stores the payload no longer contains.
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
import com.milador.musicplayalong.common.appmodel.entity3.MusicStore;
import com.milador.musicplayalong.common.appmodel.entity3.PackedMusicStore;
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

public class MusicStoreSetWork implements ApiWorkV3<PackedMusicStore> {

    @Override
    public void beforeCallApi(Context context, RestAPIConfig config, Map<String, Object> parameters) throws Exception {
        Type type = new TypeToken<PackedData<PackedMusicStore>>() {}.getType();
        config.setEntityType(type);
    }

    @Override
    public PackedMusicStore onCalled(Context context, PackedData<PackedMusicStore> result) throws Exception {
        PackedMusicStore packedData = null;
        if ((result != null) && (result.getData() != null)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            onMusicStore(context, result.getData(), sdf);
            packedData = result.getData();
        }
        return packedData;
    }
    
    List<MusicStore> onMusicStore(Context context, PackedMusicStore data, SimpleDateFormat sdf) throws Exception {
        ApiUpdateTime time = new ApiUpdateTime();
        // The payload's update time string is converted to epoch milliseconds and saved as the
        // last refresh time for this API id, before any store is touched.
        time.setLastTime(new Date(GartetorUtils.dateConvertToDateTimeLong(context, data.getUpdateTime())));
        time.setApiId("MusicStore");
        ApiUpdateTimeHelper.insertOrUpdateTime(context, time);

        RuntimeExceptionDao<MusicStore, String> dao = GartetorDBHelper.getDatabaseHelper(context).getMusicStoreDao();
        List<MusicStore> dataList = data.getDataList();
        for (MusicStore musicStore : dataList) {
            String fileName = GartetorUtils.generateStoreMenuFilePath(context, musicStore.getFileName());
            // The selected-state image is saved under its file name prefixed with sel_, which
            // keeps it apart from a normal image that has the same name.
            String selectedFileName = GartetorUtils.generateStoreMenuFilePath(context, "sel_" + musicStore.getSelectedFileName());
            File file;
            if (!TextUtils.isEmpty(fileName)) {
                file = AppUtils.simpleDownloadImageFile(musicStore.getFileUrl(), fileName);
                // The URL is replaced by the local absolute path only when the download produced a
                // file that exists; otherwise the remote URL is what gets stored.
                if (file != null && file.exists()) {
                    musicStore.setFileUrl(file.getAbsolutePath());
                }
            }
            if (!TextUtils.isEmpty(selectedFileName)) {
                file = AppUtils.simpleDownloadImageFile(musicStore.getSelectedFileUrl(), selectedFileName);
                if (file != null && file.exists()) {
                    musicStore.setSelectedFileUrl(file.getAbsolutePath());
                }
            }

            if (musicStore != null) {

                // Stores are matched by id. An unknown id is inserted, and an insert failure is
                // printed and skipped. A known id is overwritten with the server fields.
                MusicStore existedMusicStore = dao.queryForId(musicStore.getId());
                if (existedMusicStore == null) {
                    try {
                        dao.createIfNotExists(musicStore);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                // keep the user's selection of an existing store
                musicStore.setSelected(existedMusicStore.isSelected());
                dao.update(musicStore);
            }
        }

        // remove stored entries that are no longer delivered by the server
        List<MusicStore> tempList = dao.queryForAll();
        // Starts from every stored row and strips out each id the server sent, so whatever is left
        // in tempList is stale. For example, stored ids A, B, C and server ids A, C leave B, which
        // is then deleted.
        for (MusicStore serverStore : dataList) {
            int successIndex = -1;
            for (MusicStore storedStore : tempList) {
                if (TextUtils.equals(serverStore.getId(), storedStore.getId())) {
                    // The index is taken inside the loop and the removal happens after the break,
                    // so the list is not changed while it is being iterated.
                    successIndex = tempList.indexOf(storedStore);
                    break;
                }
            }
            if (successIndex != -1) {
                tempList.remove(successIndex);
            }
        }

        for (MusicStore musicStore : tempList) {
            dao.deleteById(musicStore.getId());
        }

        return dataList;
    }

}
