/*
 * Redeems a gift card code, returns the granted Reward, and starts a local sync that matches the
 * reward's kind. preExecute registers PackedData<Reward> as the reply type and sends the code plus
 * any stored coordinates from getParams. onExecuted handles the parsed reply. A credit reward
 * forces a data sync task. A product reward starts the user-product sync unless one is already
 * running. A failed reply becomes a GartetorApiFailureExceptionV3 whose message is mapped through
 * ErrorUtils and adjusted with the reply's word replacements.
 */
package com.milador.musicplayalong.apiwork.redeem;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.app.datasync.MiladorDataSyncHelper;
import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.utility.ErrorUtils;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.api.GartetorApiFailureExceptionV3;
import com.milador.musicplayalong.common.appmodel.UsrProductSyncManager;
import com.milador.musicplayalong.common.appmodel.entity3.Reward;
import com.google.gson.reflect.TypeToken;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;

@SuppressWarnings("unchecked")
public class GiftCardRedeemWork implements ModelExecutionHandler<MiladorAPIExecutor, PackedData<Reward>, Reward> {
    // ====================
    // Fields
    // ====================

    private String cardCode;

    // ====================
    // Constructors
    // ====================

    public GiftCardRedeemWork(String cardCode) {
        this.cardCode = cardCode;
    }

    /**
     * Leaves cardCode null, and getParams then throws NullPointerException, because Hashtable
     * rejects null values.
     */
    public GiftCardRedeemWork() {

    }

    // ====================
    // ModelExecutionHandler interface implement
    // ====================

    @Override
    public void preExecute(Context context, MiladorAPIExecutor executor) throws Exception {
        executor
                .setEntityType(new TypeToken<PackedData<Reward>>() {
                }.getType())
                .setJsonParameters((Map) getParams(cardCode));
    }

    public Map<String, String> getParams(String code) {
        Map<String, String> params = new Hashtable<String, String>();
        params.put("Code", code);
        final SharedPrefManager pref = SharedPrefManager.shared();
        final String lat = pref.getLastLatitude();
        final String lng = pref.getLastLongitude();
        // Both coordinates must be non-empty. For example, "31.2" and "121.5" produce LatLng
        // "31.2,121.5"; otherwise LatLng is omitted.
        if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
            params.put("LatLng", lat + "," + lng);
        }
        return params;
    }

    @Override
    public Reward onExecuted(Context context, PackedData<Reward> data) throws Exception {
        // Runs at most once because each branch returns or throws; a null reply returns null.
        while (data != null) {
            if (data.isSuccessful()) {
                final Reward reward = data.getData();
                // A successful reply without data returns null before any sync is started.
                if (reward == null) return null;
                MiladorDataSyncHelper dataSyncer = MiladorDataSyncHelper.getInstance();
                // If the sync helper singleton is absent, no sync is attempted, but the reward is
                // still returned.
                if (dataSyncer != null) {
                    if (reward.isCreditType()) {
                        dataSyncer.forceStartingSyncTask(context, 1);
                    } else if (reward.isProductType()) {
                        UsrProductSyncManager usrProductSyncMgr = UsrProductSyncManager.shared();
                        // Checking the running flag first keeps a second user-product sync from
                        // being started while one is in progress.
                        if (usrProductSyncMgr != null && !usrProductSyncMgr.userProductsTaskIsRunning()) {
                            usrProductSyncMgr.startUserProductsSyncTaskByLastTime();
                        }
                    }
                }
                return data.getData();
            }
            GartetorApiFailureExceptionV3 exception = new GartetorApiFailureExceptionV3();
            if (!TextUtils.isEmpty(data.getStatus())) {
                // A non-numeric status throws NumberFormatException here instead of the API
                // failure exception.
                exception.setErrorCode(Integer.parseInt(data.getStatus()));
            }
            // The cast relies on queryException returning a GartetorApiFailureExceptionV3, which
            // holds in its SQLException fallback, since that returns the input.
            GartetorApiFailureExceptionV3 handledException = (GartetorApiFailureExceptionV3) queryException(context, exception);
            if (data.getErrorMessageReplacement() != null && !data.getErrorMessageReplacement().isEmpty()) {
                String original = handledException.getFormatedMessage();
                String formated = ErrorUtils.replaceErrorMessageWords(original, data.getErrorMessageReplacement());
                handledException.setFormatedMessage(formated);
            }
            handledException.setExtra(data.getApiException());
            throw handledException;
        }
        return null;
    }

    /**
     * Left empty; errors surface only through the exception thrown in onExecuted.
     */
    @Override
    public void handleError(Context context, MusicPlayAlongAPIException exception) {
    }

    // ====================
    // private methods
    // ====================

    private MusicPlayAlongAPIException queryException(Context context, MusicPlayAlongAPIException exception) {
        MusicPlayAlongAPIException result;
        try {
            // On SQLException the trace is printed and the original exception is returned
            // unmapped.
            result = ErrorUtils.getErrorMessage(context, exception);
        } catch (SQLException e) {
            e.printStackTrace();
            result = exception;
        }
        return result;
    }

}
