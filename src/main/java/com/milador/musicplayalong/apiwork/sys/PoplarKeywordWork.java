/*
 * Refreshes the cached popular keyword list from an API response. As an execution handler,
 * preExecute sets the executor's response type to PackedData of PackedKeyword. onExecuted passes
 * the payload to onPoplarKeyword and returns the payload. onPoplarKeyword records the update time
 * through a LocalApiUpdateTimeWork run on a data executor, then replaces all stored keywords with
 * the delivered array. Errors passed to handleError are ignored.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ApiUpdateTime;
import com.milador.musicplayalong.common.appmodel.entity3.PackedKeyword;
import com.milador.musicplayalong.common.appmodel.entity3.PoplarKeyword;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.Date;

public class PoplarKeywordWork implements ModelExecutionHandler<MiladorAPIExecutor, PackedData<PackedKeyword>, PackedKeyword> {

    @Override
    public void preExecute(Context context, MiladorAPIExecutor executor) throws Exception {
        Type type = new TypeToken<PackedData<PackedKeyword>>() {}.getType();
        executor.setEntityType(type);
    }

    @Override
    public PackedKeyword onExecuted(Context context, PackedData<PackedKeyword> result) throws Exception {
        PackedKeyword packedData = null;
        // Only the wrapper is checked here. A null payload is handled inside onPoplarKeyword,
        // which then returns false and writes nothing.
        if (result != null) {
            onPoplarKeyword(context, result.getData());
            packedData = result.getData();
        }
        return packedData;
    }

    public boolean onPoplarKeyword(Context context, PackedKeyword data) throws Exception {
        if (data != null) {
            // write lastUpdate time
            ApiUpdateTime time = new ApiUpdateTime();
            time.setLastTime(new Date(GartetorUtils.dateConvertToDateTimeLong(context, data.getUpdateTime())));
            // This update time goes through a LocalApiUpdateTimeWork with createOrUpdate set to 0,
            // run on a data executor built from the application context, instead of through
            // ApiUpdateTimeHelper.
            time.setCreateOrUpdate(0);
            time.setApiId("PopularKeywords");
            LocalApiUpdateTimeWork worker = new LocalApiUpdateTimeWork(time);
            ExecutorUtils.dataExecutor(context.getApplicationContext()).setExecutionHandler(worker).execute();

            String[] keywords = data.getDataArray();
            // A null or empty keyword array leaves the stored keywords untouched. The method still
            // returns true because the update time was already recorded.
            if ((keywords != null) && (keywords.length > 0)) {
                RuntimeExceptionDao<PoplarKeyword, String> dao = GartetorDBHelper.getDatabaseHelper(context).getRuntimeExceptionDao(PoplarKeyword.class);
                DeleteBuilder<PoplarKeyword, String> deleteBuilder = dao.deleteBuilder();
                // A failed delete is only printed, so the new keywords are then added to whatever
                // rows remain.
                try {
                    deleteBuilder.delete();
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }

                for (String keyword : keywords) {
                    PoplarKeyword poplarKeyword = new PoplarKeyword();
                    poplarKeyword.setKeyword(keyword);
                    // Each array entry becomes a new row, duplicates included.
                    dao.create(poplarKeyword);
                }
            }

            return true;
        }
        return false;
    }

    @Override
    public void handleError(Context context, MusicPlayAlongAPIException ex) {
    }

}
