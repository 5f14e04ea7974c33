/*
 * Fetches the app's upgrade status: preExecute sets the response type to PackedData<AppVersion>,
 * and onExecuted copies the need-upgrade flag, the force-upgrade flag and the upgrade message into
 * SharedPrefManager.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.entity3.AppVersion;
import com.google.gson.reflect.TypeToken;

public class CheckAppUpgradationWork implements
        ModelExecutionHandler<MiladorAPIExecutor, PackedData<AppVersion>, AppVersion> {
    @Override
    public void preExecute(Context context, MiladorAPIExecutor executor) throws Exception {
        executor.setEntityType(new TypeToken<PackedData<AppVersion>>() {
        }.getType());
    }

    @Override
    public AppVersion onExecuted(Context context, PackedData<AppVersion> packedData) throws Exception {
        SharedPrefManager sharedPrefManager = SharedPrefManager.shared();
        // All three checks must pass before the preferences change. A failed, empty or missing
        // response returns null and leaves the last stored flags and message as they were.
        if (packedData != null && packedData.isSuccessful() && packedData.getData() != null) {
            AppVersion result = packedData.getData();
            sharedPrefManager.setAppNeed2Upgrade(result.needToUpgrade());
            sharedPrefManager.setAppForce2Upgrade(result.forceToUpgrade());
            sharedPrefManager.setAppUpgradeMessage(result.getMessage());
            return result;
        }
        return null;
    }

    @Override
    public void handleError(Context context, MusicPlayAlongAPIException exception) {
    }
}
