/*
 * Binds an account to the current user, either an account with a verify code and password (types 0
 * and 1) or a login whose ids come from a Bundle of SDK data (types 2, 3 and 5), and stores the
 * user the server returns. preExecute builds the JSON parameters through getParams, which switches
 * on the binding type and calls helpers that read the ids from the Bundle. Every branch passes a
 * password through encryptData. onExecuted throws an unsuccessful reply as an exception; for a
 * successful one it runs UpdateUserData on a data executor and returns that result.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MiladorAPIExecutionHandler;
import com.milador.lib.utility.ErrorUtils;
import com.milador.lib.utility.SecureUtils;
import com.milador.musicplayalong.api.GartetorApiFailureExceptionV3;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BindAccountWork implements MiladorAPIExecutionHandler<PackedData<GartetorUser>, GartetorUser> {

    /**
     * These are set only by the five-argument constructor. bindingType must be non-null before
     * preExecute, because a switch on a null String throws NullPointerException.
     */
    private String account;
    private String bindingType;
    private String verifyCode;
    private String password;
    /**
     * For binding types 2, 3 and 5 this must be a Bundle, because getParams casts it.
     */
    private Object sdkData;

    public BindAccountWork(final String account,
                           final String bindingType,
                           final String verifyCode,
                           final String password,
                           final Object sdkData) {
        this.account = account;
        this.bindingType = bindingType;
        this.verifyCode = verifyCode;
        this.password = password;
        this.sdkData = sdkData;
    }

    public BindAccountWork() {
    }

    @Override
    public void preExecute(final Context context, final MiladorAPIExecutor task) throws Exception {
        task.setEntityType(new TypeToken<PackedData<GartetorUser>>() {
        }.getType());
        task.setJsonParameters(getParams(sdkData, bindingType, account, verifyCode, password));
    }

    /**
     * The parameters come from the arguments, not the fields, so other values can be passed in. A
     * binding type other than 0, 1, 2, 3 or 5 yields a map that holds only BindType.
     */
    public Map<String, Object> getParams(final Object data, final String bindingType, final String account, final String verifyCode, final String password) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("BindType", bindingType);
        switch (bindingType) {
            case "2":
                prepareFacebookBindingParameters(params, (Bundle) data);
                // These bindings carry no user password, yet a Password value is still sent, run
                // through the same encryption.
                params.put("Password", encryptData(""));
                break;
            case "3":
                prepareWeiboBindingParameters(params, (Bundle) data);
                params.put("Password", encryptData(""));
                break;
            case "5":
                prepareWechatBindingParameters(params, (Bundle) data);
                params.put("Password", encryptData(""));
                break;
            case "1":
            case "0":
                params.put("BindAccount", account);
                params.put("VerifyCode", verifyCode);
                // Only types 0 and 1 send the caller's account, verify code and encrypted
                // password.
                params.put("Password", encryptData(password));
                break;
        }
        return params;
    }

    @Override
    public GartetorUser onExecuted(final Context context, final PackedData<GartetorUser> data) throws Exception {
        if (data == null) {
            return null;
        }
        // An unsuccessful reply is thrown as a GartetorApiFailureExceptionV3. Its error code is
        // set only when the status is non-empty, and the status must then be numeric text for
        // Integer.parseInt.
        if (!data.isSuccessful()) {
            GartetorApiFailureExceptionV3 exception = new GartetorApiFailureExceptionV3();
            if (!TextUtils.isEmpty(data.getStatus())) {
                exception.setErrorCode(Integer.parseInt(data.getStatus()));
            }
            // The exception is passed through ErrorUtils.getErrorMessage with the context, and the
            // returned object is what gets thrown.
            throw (GartetorApiFailureExceptionV3) ErrorUtils.getErrorMessage(context, exception);
        }

        if (data.getData() == null) {
            return null;
        }

        GartetorUser user = data.getData();
        // UpdateUserData runs on the executor from ExecutorUtils.dataExecutor, and its result,
        // cast to GartetorUser, is what callers get.
        return (GartetorUser) ExecutorUtils.dataExecutor(context)
                .setExecutionHandler(new UpdateUserData(user))
                .execute();
    }

    /**
     * DES-encrypts data with the key returned by SecureUtils.getDESKey. If encryption throws, the
     * failure is logged and the input is returned unencrypted.
     */
    static String encryptData(final String data) {
        String adjustedKey = SecureUtils.getDESKey(null, 0);
        String encrytedPassword;
        try {
            encrytedPassword = SecureUtils.desEncrypt(adjustedKey, data);
        } catch (Exception e) {
            Log.e("Error", "encrypt data fail: " + e);
            encrytedPassword = data;
        }
        return encrytedPassword;
    }

    static void prepareWechatBindingParameters(final Map<String, Object> params, final Bundle data) {
        if (data == null) {
            return;
        }
        String unionId = null;
        String openId = null;
        // When the Bundle already holds both ids, they go straight into the parameters and no
        // network call is made.
        if (data.get("openid") != null
                && data.get("unionid") != null) {
            params.put("BindAccount", data.get("unionid"));
            params.put("Wechat_OpenID", data.get("openid"));
            return;
        } else {
            // Otherwise the ids come from two blocking OkHttp calls: one trades the code for an
            // access token and open id, the other fetches the user info that holds the union id.
            // execute() blocks the calling thread, so this must run off Android's main thread.
            OkHttpClient client = new OkHttpClient();
            String appId = data.getString("appid");
            String secret = data.getString("secret");
            String code = data.getString("code");
            String grantType = data.getString("grant_type");
            String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + appId
                    + "&secret=" + secret
                    + "&code=" + code
                    + "&grant_type=" + grantType;
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            Response tokenResponse = null;
            try {
                // An IOException is logged and leaves tokenResponse null, which skips every later
                // request and leaves the parameters without ids.
                tokenResponse = client.newCall(request).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
            String result = null;
            if (tokenResponse != null && tokenResponse.isSuccessful() && tokenResponse.body() != null) {
                try {
                    // string() reads the whole body, and closing it afterwards releases the
                    // connection.
                    result = tokenResponse.body().string();
                    if (tokenResponse.body() != null) {
                        tokenResponse.body().close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            String accessToken = null;
            if (result != null) {
                Gson gson = new Gson();
                // Gson parses the JSON into a HashMap; the token and open id are read as strings
                // and stay null when absent.
                HashMap<String, Object> map = gson.fromJson(result, HashMap.class);
                accessToken = (String) map.get("access_token");
                openId = (String) map.get("openid");
            }

            Response userInfoResponse = null;
            // The user-info request is made only when a token came back.
            if (accessToken != null) {
                Request userInfoRequest = new Request.Builder()
                        .url("https://api.weixin.qq.com/sns/userinfo?access_token=" + accessToken
                                + "&openid=" + openId)
                        .get()
                        .build();
                try {
                    userInfoResponse = client.newCall(userInfoRequest).execute();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (userInfoResponse != null && userInfoResponse.isSuccessful() && userInfoResponse.body() != null) {
                try {
                    // result is reused: if the user-info call is skipped or fails, it still holds
                    // the token reply, and unionid is then read from that.
                    result = userInfoResponse.body().string();
                    if (userInfoResponse.body() != null) {
                        userInfoResponse.body().close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (result != null) {
                Gson gson = new Gson();
                HashMap<String, Object> resultMap = gson.fromJson(result, HashMap.class);
                unionId = (String) resultMap.get("unionid");
            }
        }
        // Parameters are added only when both ids were found. The ids are also written back into
        // the Bundle, so a later call with the same Bundle takes the fast path.
        if (unionId != null && openId != null) {
            params.put("BindAccount", unionId);
            params.put("Wechat_OpenID", openId);
            data.putString("unionid", unionId);
            data.putString("openid", openId);
        }
    }

    static void prepareFacebookBindingParameters(Map<String, Object> params, Bundle data) {
        if (data == null) {
            return;
        }
        // BindAccount gets the Bundle's id value, which can be null.
        params.put("BindAccount", data.get("id"));
    }

    static void prepareWeiboBindingParameters(Map<String, Object> params, Bundle data) {
        if (data == null) {
            return;
        }
        // BindAccount gets the Bundle's uid value, which can be null.
        params.put("BindAccount", data.get("uid"));
    }

    @Override
    public void handleError(final Context context, final MusicPlayAlongAPIException e) {

    }
}
