/*
 * Fetches the error-code set: preExecute sets the response type to PackedData<PackedErrorCode>.
 * onExecuted hands the received list to LocalErrorCodeSetSaveWork on a local data executor and
 * returns the parsed result.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.common.appmodel.entity3.PackedErrorCode;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.google.gson.reflect.TypeToken;

public class ErrorCodeSetWork implements
        ModelExecutionHandler<MiladorAPIExecutor, PackedData<PackedErrorCode>, PackedErrorCode> {
    @Override
    public void preExecute(Context context,
                           MiladorAPIExecutor executor) throws Exception {
        // The anonymous TypeToken subclass keeps the generic parameter, so the body is parsed as
        // PackedData<PackedErrorCode>.
        executor.setEntityType(new TypeToken<PackedData<PackedErrorCode>>() {
        }.getType());
    }

    @Override
    public PackedErrorCode onExecuted(Context context,
                                      PackedData<PackedErrorCode> packedData) throws Exception {
        // Unlike the other handlers, isSuccessful is not checked. A non-null response with null
        // data returns null.
        if (packedData != null && packedData.getData() != null) {
            PackedErrorCode result = packedData.getData();

            // Saving runs through a local data executor with its own handler, and the result is
            // returned once execute has been called.
            LocalDataExecutor dataExecutor = ExecutorUtils.dataExecutor(context);
            dataExecutor.setExecutionHandler(new LocalErrorCodeSetSaveWork(result.getDataList()));
            dataExecutor.execute();

            return result;
        }
        return null;
    }

    @Override
    public void handleError(Context context, MusicPlayAlongAPIException exception) {

    }
}
