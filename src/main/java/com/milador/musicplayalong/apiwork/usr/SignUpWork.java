/*
 * Registers a user by country code, phone and verification code, sending those with device details
 * and reusing SignBaseWork's response handling. Both handleError and onError apply the same rule
 * for two specific error codes on a GartetorApiFailureExceptionV3: the value of the first extra
 * pair is saved as the current user id in shared preferences.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.api.ApiExceptionHandleWorkV3;
import com.milador.musicplayalong.api.GartetorApiFailureExceptionV3;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.util.GartetorUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignUpWork extends SignBaseWork implements ApiExceptionHandleWorkV3<GartetorUser> {

    private String countryCode;
    private String phone;
    private String verifyCode;

    public SignUpWork() { }

    public SignUpWork(String countryCode, String phone, String verifyCode) {
        this.countryCode = countryCode;
        this.phone = phone;
        this.verifyCode = verifyCode;
    }

    @Override
    public void handleError(Context context, MusicPlayAlongAPIException e) {
        int errorCode = e.getErrorCode();
        // Only these two codes are acted on; any other code or exception type leaves preferences
        // unchanged.
        if((errorCode == 20000017 || errorCode == 20000072) && e instanceof GartetorApiFailureExceptionV3){
            List<PackedData.ExceptionPair> extra = ((GartetorApiFailureExceptionV3) e).getExtra();
            if(extra != null && !extra.isEmpty()){
                // Only the first pair's value is read, whatever its key.
                String userId = extra.get(0).getValue();
                SharedPrefManager.shared().setUserId(userId);
            }
        }
    }

    @Override
    public void preExecute(Context context, MiladorAPIExecutor miladorAPIExecutor) throws Exception {
        super.preExecute(context, miladorAPIExecutor);
        // With the no-argument constructor the three fields are null and go into the map as null
        // values.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(KEY_COUNTRY_CODE, countryCode);
        params.put(KEY_PHONE, phone);
        params.put(KEY_VERIFY_CODE, verifyCode);
        params.put(KEY_DEVICE_ID, GartetorUtils.getDeviceID(context));
        params.put(KEY_DEVICE_NAME, AppUtils.getDeviceName());
        miladorAPIExecutor.setJsonParameters(params);
    }

    @Override
    public void onError(Context context, PackedData<GartetorUser> gartetorUserPackedData, MusicPlayAlongAPIException e) {
        int errorCode = e.getErrorCode();
        if((errorCode == 20000017 || errorCode == 20000072) && e instanceof GartetorApiFailureExceptionV3){
            List<PackedData.ExceptionPair> extra = ((GartetorApiFailureExceptionV3) e).getExtra();
            if(extra != null && !extra.isEmpty()){
                String userId = extra.get(0).getValue();
                SharedPrefManager.shared().setUserId(userId);
            }
        }
    }
}
