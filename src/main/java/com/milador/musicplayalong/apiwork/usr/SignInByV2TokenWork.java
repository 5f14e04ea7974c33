/*
 * Signs in with a previously issued access token, sending it with this device's id and name;
 * response handling comes unchanged from SignBaseWork.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.common.util.GartetorUtils;

import java.util.HashMap;
import java.util.Map;

public class SignInByV2TokenWork extends SignBaseWork {

    private String v2Token;

    public SignInByV2TokenWork(String v2Token) {
        this.v2Token = v2Token;
    }

    @Override
    public void preExecute(Context context, MiladorAPIExecutor miladorAPIExecutor) throws Exception {
        // Runs first so the response type is set before the parameters are attached.
        super.preExecute(context, miladorAPIExecutor);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(KEY_V2_TOKEN, v2Token);
        params.put(KEY_DEVICE_ID, GartetorUtils.getDeviceID(context));
        params.put(KEY_DEVICE_NAME, AppUtils.getDeviceName());
        miladorAPIExecutor.setJsonParameters(params);
    }
}
