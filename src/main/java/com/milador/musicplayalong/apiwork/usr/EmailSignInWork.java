/*
 * Builds the JSON body for an email sign-in: after the inherited preExecute runs, it sends the
 * address, the password passed through the inherited encryptData, and the device id and name from
 * AppUtils.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.utility.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class EmailSignInWork extends SignBaseWork {
    private String email;
    private String password;

    public EmailSignInWork(String email, String password){
        this.email = email;
        this.password = password;
    }

    @Override
	public void preExecute(Context context, MiladorAPIExecutor apiExecutor)
			throws Exception {
		super.preExecute(context, apiExecutor);
		Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("Email", email);
        jsonParams.put("Password", encryptData(password));
        jsonParams.put("DeviceID", AppUtils.getDeviceId(context));
        jsonParams.put("DeviceName", AppUtils.getDeviceName());
        // The raw Map cast skips generic type checking so the String-valued map can be handed to
        // setJsonParameters.
        apiExecutor.setJsonParameters((Map) jsonParams);
	}

}
