/*
 * Checks a password-reset verification code: preExecute tells the executor to parse the reply as
 * PackedData of ForgetPasswordValidation and sends the member number, the code, and the device id
 * and name, and onExecuted unwraps the validation result. handleError has an empty body, so
 * failures trigger no action in this class.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MiladorAPIExecutionHandler;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.common.appmodel.entity3.ForgetPasswordValidation;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Hashtable;
import java.util.Map;

public class ForgetPwdVerifyWork implements MiladorAPIExecutionHandler<PackedData<ForgetPasswordValidation>, ForgetPasswordValidation> {
    private String userId;
    private String verifyCode;

    public ForgetPwdVerifyWork(String userId,String verifyCode) {
        this.userId = userId;
        this.verifyCode = verifyCode;
    }

    @Override
    public ForgetPasswordValidation onExecuted(Context ctx, PackedData<ForgetPasswordValidation> packedData) throws Exception {
        // A null envelope gives a null result.
        return packedData != null ? packedData.getData() : null;
    }

    @Override
    public void preExecute(Context ctx, MiladorAPIExecutor apiExecutor) throws Exception {
        Type type = new TypeToken<PackedData<ForgetPasswordValidation>>(){}.getType();
        apiExecutor.setEntityType(type);
        // Hashtable rejects null values, so a null userId, verifyCode, device id or device name
        // makes put throw NullPointerException before the parameters reach the executor.
        Map<String, String> jsonParams = new Hashtable<String, String>();
        jsonParams.put("MemberNo",userId);
        jsonParams.put("VerifyCode",verifyCode);
        jsonParams.put("DeviceID",GartetorUtils.getDeviceID(ctx));
        jsonParams.put("DeviceName",AppUtils.getDeviceName());
        apiExecutor.setJsonParameters((Map) jsonParams);
    }

    @Override
    public void handleError(Context ctx, MusicPlayAlongAPIException ex) {

    }

}
