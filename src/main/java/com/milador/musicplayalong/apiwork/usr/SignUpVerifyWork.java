/*
 * Builds the JSON body that confirms a sign-up with a verification code: after the inherited
 * preExecute runs, it sends the member number, the code, the device id from GartetorUtils and the
 * device name, plus the password passed through encryptData only when one is given.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.common.util.GartetorUtils;

import java.util.HashMap;
import java.util.Map;

public class SignUpVerifyWork extends SignBaseWork {
    private String userId;
    private String password;
    private String verifyingCode;
    
    public SignUpVerifyWork(String userId, String password, String verifyingCode){
        this.userId = userId;
        this.password = password;
        this.verifyingCode = verifyingCode;
    }
    
    @Override
	public void preExecute(Context ctx, MiladorAPIExecutor apiExecutor)
			throws Exception {
		super.preExecute(ctx, apiExecutor);
    	Map<String, String> jsonParams = new HashMap<String, String>();

        jsonParams.put("MemberNo", userId);
        // TextUtils.isEmpty is true for both null and "", so a password of "" leaves the Password
        // key out entirely and encryptData is never called.
        if(!TextUtils.isEmpty(password)){
            jsonParams.put("Password", encryptData(password));
        }
        jsonParams.put("VerifyCode", verifyingCode);
        jsonParams.put("DeviceID", GartetorUtils.getDeviceID(ctx));
        jsonParams.put("DeviceName", AppUtils.getDeviceName());

        apiExecutor.setJsonParameters((Map) jsonParams);
		
	}
}
