/*
 * Builds the request for a third-party account binding check and turns the server's reply into a
 * result or an exception. An executor first calls preExecute, which sets the reply type to
 * PackedData<String> and sends the map from getParams as JSON. It then calls onExecuted with the
 * parsed reply. The fields are set only by the five-argument constructor and are read in
 * preExecute, so that constructor must be used before the work runs.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MiladorAPIExecutionHandler;
import com.milador.lib.utility.ErrorUtils;
import com.milador.musicplayalong.api.GartetorApiFailureExceptionV3;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a third-party binding check. The reply is parsed as PackedData<String>, and any
 * unsuccessful reply is thrown as a GartetorApiFailureExceptionV3.
 */
public class CheckBindingWork implements
        MiladorAPIExecutionHandler<PackedData<String>, String> {

    private String account;
    private String bindingType;
    private String verifyCode;
    private String password;

    /**
     * Raw data from a login SDK. For binding types 5, 2 and 3 it is cast to Bundle, so any other
     * object throws ClassCastException there.
     */
    private Object sdkData;

    /**
     * @param account 账号
     * @param bindingType 绑定第三方登录类型
     * @param verifyCode 验证码
     * @param password 密码
     * @param sdkData 各SDK传回来数据项
     */
    public CheckBindingWork(String account, String bindingType,
            String verifyCode, String password, Object sdkData) {

        super();
        this.account = account;
        this.bindingType = bindingType;
        this.verifyCode = verifyCode;
        this.password = password;
        this.sdkData = sdkData;
    }

    /**
     * Leaves every field null. preExecute would then switch on a null bindingType and throw
     * NullPointerException.
     */
    public CheckBindingWork() {

    }

    @Override
    public void handleError(Context c, MusicPlayAlongAPIException ex) {

    }

    @Override
    public void preExecute(Context c, MiladorAPIExecutor executor) throws Exception {

        // The anonymous TypeToken subclass keeps the generic argument at runtime, so the JSON
        // reply is parsed as PackedData<String> and not as a raw PackedData.
        Type type = new TypeToken<PackedData<String>>() {
        }.getType();
        executor.setEntityType(type);

        Map<String, Object> params = this.getParams(sdkData, this.bindingType, this.account,
                this.verifyCode, this.password);
        executor.setJsonParameters(params);

    }

    /**
     * Always puts BindType, then adds fields by type. Types 1 and 0 send the account, the verify
     * code and the password passed through BindAccountWork.encryptData. Types 5, 2 and 3 let
     * BindAccountWork fill in the SDK Bundle data. Any other value sends BindType alone.
     * bindingType must not be null, since a switch on a null String throws NullPointerException.
     */
    public Map<String, Object> getParams(Object sdkData, String bindingType, String account,
            String verifyCode, String password) {
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("BindType", bindingType);
        switch (bindingType) {
            case "1": {
                params.put("BindAccount", account);
                params.put("VerifyCode", verifyCode);
                params.put("Password",
                        BindAccountWork.encryptData(password));

                break;
            }
            case "5": {
                BindAccountWork.prepareWechatBindingParameters(params, (Bundle) sdkData);
                break;
            }
            case "2": {
                BindAccountWork.prepareFacebookBindingParameters(params, (Bundle) sdkData);
                break;
            }
            case "3": {
                BindAccountWork.prepareWeiboBindingParameters(params, (Bundle) sdkData);
                break;
            }
            case "0": {
                params.put("BindAccount", account);
                params.put("VerifyCode", verifyCode);
                params.put("Password",
                        BindAccountWork.encryptData(password));

                break;
            }
            default:
                break;
        }

        return params;
    }

    @Override
    public String onExecuted(Context context, PackedData<String> packedResult)
            throws Exception {

        // A null reply yields null and throws nothing.
        if (packedResult == null) {
            return null;
        }

        // Both branches return null, so a successful check yields null whether or not data came
        // back. Success shows only as the absence of an exception.
        if (packedResult.isSuccessful()) {
            if (packedResult.getData() != null) {
                return null;
            } else {
                return null;
            }

        }

        else {
            GartetorApiFailureExceptionV3 exception =
                    new GartetorApiFailureExceptionV3();
            // The status is parsed only when it is non-empty. A non-numeric status throws
            // NumberFormatException here, before the failure exception is built.
            if (!TextUtils.isEmpty(packedResult.getStatus())) {
                exception.setErrorCode(Integer.parseInt(packedResult
                        .getStatus()));
            }
            // The result is cast back to GartetorApiFailureExceptionV3, so any other returned type
            // throws ClassCastException.
            exception = (GartetorApiFailureExceptionV3) ErrorUtils
                    .getErrorMessage(context, exception);
            // When the reply carries replacement words, they are substituted into the formatted
            // message that ErrorUtils.getErrorMessage produced.
            if (packedResult.getErrorMessageReplacement() != null &&
                    !packedResult.getErrorMessageReplacement().isEmpty()) {
                exception.setFormatedMessage(ErrorUtils.replaceErrorMessageWords(
                        exception.getFormatedMessage(),
                        packedResult.getErrorMessageReplacement()));
            }

            // Every unsuccessful reply ends here, so callers of the executor must be ready for
            // GartetorApiFailureExceptionV3.
            throw exception;
        }
    }

}
