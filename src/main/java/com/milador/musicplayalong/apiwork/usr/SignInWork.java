/*
 * Signs in with an account and password. It builds a parameter map with the password encrypted and
 * a login type derived from the account's format, and leaves response handling to SignBaseWork.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.common.util.GartetorUtils;

import java.util.HashMap;
import java.util.Map;

public class SignInWork extends SignBaseWork {

    private String account;
    private String password;

    public SignInWork(String account, String password) {
        this.account = account;
        this.password = password;
    }

    public SignInWork() { }

    @Override
    public void preExecute(Context context, MiladorAPIExecutor miladorAPIExecutor) throws Exception {
        super.preExecute(context, miladorAPIExecutor);
        // The raw Map cast lets the String-valued map pass where the executor takes Object values.
        miladorAPIExecutor.setJsonParameters((Map) getParams(context, account, password));
    }

    /**
     * LoginType is "0" for a China mobile number and "1" for an email. The email check runs
     * second, so it wins if both match, and an account matching neither sends no LoginType key.
     * For example, an email account yields LoginType "1".
     */
    public Map<String, String> getParams(Context context, String account, String password){
        Map<String, String> params = new HashMap<String, String>();
        params.put(KEY_ACCOUNT, account);
        if(GartetorUtils.isChinaMobileNumber(account)){
            params.put(KEY_LOGIN_TYPE, "0");
        }
        if(GartetorUtils.isEmail(account)){
            params.put(KEY_LOGIN_TYPE, "1");
        }
        params.put(KEY_PASSWORD, encryptData(password));
        params.put(KEY_DEVICE_ID, GartetorUtils.getDeviceID(context));
        params.put(KEY_DEVICE_NAME, AppUtils.getDeviceName());
        return params;
    }

}
