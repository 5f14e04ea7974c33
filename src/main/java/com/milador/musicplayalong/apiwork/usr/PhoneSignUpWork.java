/*
 * Builds the JSON body for a phone sign-up and reacts to two specific server error codes.
 * preExecute sends the account under Phone, the nickname under Name and the password passed
 * through the inherited encryptData, with no device fields. handleError and onError apply one
 * check: for error code 20000017 or 20000072 raised as a GartetorApiFailureExceptionV3, the first
 * extra pair's value becomes the user id held by the shared SharedPrefManager.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.api.ApiExceptionHandleWorkV3;
import com.milador.musicplayalong.api.GartetorApiFailureExceptionV3;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneSignUpWork extends SignBaseWork  implements ApiExceptionHandleWorkV3<GartetorUser> {
    private String account;
    private String nickName;
    private String password;

    public PhoneSignUpWork(String account, String nickName, String password){
        this.account = account;
        this.nickName = nickName;
        this.password = password;
        
    }
    
	@Override
	public void handleError(Context context,MusicPlayAlongAPIException ex) {
		int errCode = ex.getErrorCode();
		// user already exists / awaiting verification: remember the returned user id
    	if (errCode == 20000017 || errCode == 20000072) {
    	    // Only this subtype exposes getExtra here, so any other exception type with a matching
    	    // code changes nothing.
    	    if (ex instanceof GartetorApiFailureExceptionV3) {
    	        List<PackedData.ExceptionPair> extra = ((GartetorApiFailureExceptionV3)ex).getExtra();
                // A null or empty extra list leaves the stored user id untouched; with pairs (k1,
                // "123") and (k2, "456") only "123" is stored.
                if (extra != null && !extra.isEmpty()) {
                    String uid = extra.get(0).getValue();
                    SharedPrefManager pref = SharedPrefManager.shared();
                    pref.setUserId(uid);
                }
    	    }
        }
	}
	

	@Override
	public void preExecute(Context context, MiladorAPIExecutor apiExecutor)
			throws Exception {
		super.preExecute(context, apiExecutor);
		Map<String, String> jsonParams = new HashMap<String, String>();
		jsonParams.put("Phone", account);
        jsonParams.put("Name", nickName);
        jsonParams.put("Password", encryptData(password));
        apiExecutor.setJsonParameters((Map) jsonParams);		
	}
	
	@Override
	public void onError(Context ctx, PackedData<GartetorUser> packedData,
			MusicPlayAlongAPIException ex) {
		int errCode = ex.getErrorCode();
        // Performs the same user id capture as handleError on this callback; the packedData
        // argument is not read.
        if (errCode == 20000017 || errCode == 20000072) {
            if (ex instanceof GartetorApiFailureExceptionV3) {
                List<PackedData.ExceptionPair> extra = ((GartetorApiFailureExceptionV3)ex).getExtra();
                if (extra != null && !extra.isEmpty()) {
                    String uid = extra.get(0).getValue();
                    SharedPrefManager pref = SharedPrefManager.shared();
                    pref.setUserId(uid);
                }
            }
        }
	}

}
