/*
 * Builds the JSON body for a phone sign-in: after the inherited preExecute runs, it sends the
 * account under the Phone key, the password passed through the inherited encryptData, and the
 * device id and name from AppUtils.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.utility.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class PhoneSignInWork extends SignBaseWork {
    /**
     * Sent under the Phone key.
     */
    private String account;
    private String password;

    public PhoneSignInWork(String account, String password) {
        this.account = account;
        this.password = password;
    }


	@Override
	public void preExecute(Context context, MiladorAPIExecutor apiExecutor)
			throws Exception {
		super.preExecute(context, apiExecutor);
		Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("Phone", account);
        jsonParams.put("Password", encryptData(password));
        jsonParams.put("DeviceID", AppUtils.getDeviceId(context));
        jsonParams.put("DeviceName", AppUtils.getDeviceName());
        apiExecutor.setJsonParameters((Map) jsonParams);		
	}

}
