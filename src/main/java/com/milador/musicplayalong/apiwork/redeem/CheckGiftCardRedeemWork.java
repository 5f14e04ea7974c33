/*
 * Prepares a gift-card check request and turns the reply into either its string payload or a
 * thrown failure. The executor calls preExecute first, which registers PackedData<String> as the
 * Gson reply type and sets a JSON body built by getParams from the code and any stored
 * coordinates. onExecuted then receives the parsed reply. On failure, the status string becomes
 * the error code and queryException maps the exception through ErrorUtils. Any word replacements
 * sent by the server are then applied to the message, and the reply's own API exception is
 * attached before the throw.
 */
package com.milador.musicplayalong.apiwork.redeem;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.utility.ErrorUtils;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.api.GartetorApiFailureExceptionV3;
import com.google.gson.reflect.TypeToken;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;

/**
 * Sends a gift card code to the API and returns the server's string payload. When the server
 * reports failure, it throws a formatted GartetorApiFailureExceptionV3.
 */
@SuppressWarnings("unchecked")
public class CheckGiftCardRedeemWork implements ModelExecutionHandler<MiladorAPIExecutor, PackedData<String>, String> {
    // ====================
    // Fields
    // ====================

    private String cardCode;

    // ====================
    // Constructors
    // ====================

    public CheckGiftCardRedeemWork(String cardCode) {
        this.cardCode = cardCode;
    }

    /**
     * With this constructor cardCode stays null, so preExecute fails at getParams, because
     * Hashtable rejects null values.
     */
    public CheckGiftCardRedeemWork() {

    }

    // ====================
    // ModelExecutionHandler interface implement
    // ====================

    @Override
    public void preExecute(Context context, MiladorAPIExecutor executor) throws Exception {
        // The raw Map cast is unchecked, which the class-level annotation silences.
        executor
                .setEntityType(new TypeToken<PackedData<String>>() {
                }.getType())
                .setJsonParameters((Map) getParams(cardCode));
    }

    public Map<String, String> getParams(String code) {
        // Hashtable throws NullPointerException on a null key or value, so a null code fails at
        // the put below.
        Map<String, String> params = new Hashtable<String, String>();
        params.put("Code", code);
        SharedPrefManager pref = SharedPrefManager.shared();
        String lat = pref.getLastLatitude();
        String lng = pref.getLastLongitude();
        // Coordinates are added only when both are non-empty. For example, lat "31.2" and lng
        // "121.5" give LatLng "31.2,121.5", while a missing longitude leaves the key out entirely.
        if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
            params.put("LatLng",  lat + "," + lng);
        }
         return params;
    }


    @Override
    public String onExecuted(Context context, PackedData<String> data) throws Exception {
        // The loop body runs at most once, since every path inside returns or throws, so it acts
        // as a null check; a null reply yields null.
        while (data != null) {
            if (data.isSuccessful()) {
                return data.getData();
            }
            GartetorApiFailureExceptionV3 exception = new GartetorApiFailureExceptionV3();
            if (!TextUtils.isEmpty(data.getStatus())) {
                // A non-numeric status makes Integer.parseInt throw NumberFormatException, which
                // escapes in place of the API failure exception.
                exception.setErrorCode(Integer.parseInt(data.getStatus()));
            }
            // The cast needs queryException to hand back a GartetorApiFailureExceptionV3. In the
            // SQLException fallback it returns the same instance, so the cast holds there.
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
     * Does nothing; failures reach callers only as the exception thrown from onExecuted.
     */
    @Override
    public void handleError(Context context, MusicPlayAlongAPIException exception) {

    }

    // ====================
    // private methods
    // ====================
    private MusicPlayAlongAPIException queryException(Context context, MusicPlayAlongAPIException exception) {
        MusicPlayAlongAPIException result = null;
        try {
            // On SQLException the stack trace is printed and the unmapped input is returned, so
            // the caller still gets an exception to throw.
            result = ErrorUtils.getErrorMessage(context, exception);
        } catch (SQLException e) {
            e.printStackTrace();
            result = exception;
        }

        return result;
    }
}
