/*
 * Prepares a request that checks a verification code for an account. It sends the account, login
 * type, code and device details as JSON and asks for the reply as PackedData<GartetorUser>. This
 * class overrides only preExecute and handleError; everything else is inherited from SignBaseWork.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Hashtable;
import java.util.Map;

public class CheckVerifyCodeWork extends SignBaseWork {

    
    /**
     * 
     * @param account 邮箱 or 手机号码
     * @param loginType 
     * @param verifyCode 验证码
     */
    public CheckVerifyCodeWork(String account, String loginType,
            String verifyCode) {
        super();
        this.account = account;
        this.loginType = loginType;
        this.verifyCode = verifyCode;
    }
    
    /**
     * Leaves the fields null, which makes preExecute throw at the first Hashtable put.
     */
    public CheckVerifyCodeWork() {

    }

    @Override
    public void handleError(Context c, MusicPlayAlongAPIException ex) {

    }

    @Override
    public void preExecute(Context c, MiladorAPIExecutor executor)
            throws Exception {
        // The TypeToken keeps PackedData<GartetorUser> at runtime so the reply is parsed into a
        // user.
        Type type = new TypeToken<PackedData<GartetorUser>>() {
        }.getType();
        executor.setEntityType(type);
        // Hashtable rejects null values, so the account, loginType, verifyCode, device ID and
        // device name must all be non-null. Otherwise put throws NullPointerException.
        Map<String, Object> map = new Hashtable<String, Object>();
        map.put("Account", account);
        map.put("LoginType", loginType);
        map.put("VerifyCode", verifyCode);
        map.put("DeviceID", GartetorUtils.getDeviceID(c));
        map.put("DeviceName", AppUtils.getDeviceName());
        executor.setJsonParameters(map);

    }

    private String account;
    private String loginType;
    private String verifyCode;

}
