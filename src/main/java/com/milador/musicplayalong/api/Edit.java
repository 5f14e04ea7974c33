/*
 * Updates the signed-in member's profile through api/Member/Edit and returns the updated profile
 * as a MemberInfo built from the reply's "data". The token goes in the AccessToken header, not the
 * body. Each profile field is optional: only fields passed as non-null reach the request.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.MemberInfo;
import com.milador.musicplayalong.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Edit extends BaseApi {
	private static final boolean DEBUG = false; 
    private static final String FUNCTION_NAME = "api/Member/Edit";
    private String mTokenID;
    private String mNickName;
    private String mBirthDay;
    
    private String mGender;
    private String mIns;
    private String mIdentity;
    private String mReceiveNewsletter;    
    
    public Edit(Context context, String tokenID, 
    		String nickName, String birthDay, String gender, String ins, String identity, String receiveNewsLatter) {
    	mContext = context;
    	mTokenID = tokenID;
    	mNickName = nickName;
    	mBirthDay = birthDay;
    	mGender = gender;
    	mIns = ins;
    	mIdentity = identity;
    	mReceiveNewsletter = receiveNewsLatter;
        mFunctionName = FUNCTION_NAME;
    }
    
    
    /**
     * Returns null until mResponse is set, or when "data" is missing or MemberInfo cannot be built
     * from it.
     */
    public MemberInfo getMemberInfo() {
		MemberInfo ret = null;
    	if (mResponse != null) {			
			try {		
				JSONObject data = mResponse.getJSONObject("data");
				ret = new MemberInfo(data);		    		
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	
    	return ret;
    }
    
	@Override
	protected JSONObject getApiInput() {
		JSONObject apiInput = new JSONObject();
		try {
			// A null argument leaves its key out of the body instead of sending JSON null. The
			// body uses the keys "Name" for the nickname and "InsForMember" for the instrument,
			// not the constructor's parameter names.
			if (mNickName != null) {
				apiInput.put("Name", mNickName);		
			}
			if (mBirthDay != null) {
				apiInput.put("BirthDay", mBirthDay);
			}
			if (mGender != null) {
				apiInput.put("Gender", mGender);
			}
			if (mIns != null) {
				apiInput.put("InsForMember", mIns);
			}
			if (mIdentity != null) {
				apiInput.put("Identity", mIdentity);
			}			
			if (mReceiveNewsletter != null) {
				apiInput.put("ReceiveNewsletter", mReceiveNewsletter);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return apiInput;
	}

	@Override
	protected Map<String, String> getRequestProperty() {
        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("Accept-Language", getLanguage());
        // The token passed to the constructor is the only thing in this request that identifies
        // the member.
        requestMap.put("AccessToken", mTokenID);
        requestMap.put("AppType", Utils.getAppType(mContext));
        requestMap.put("Content-Type", "application/json");        
		return requestMap;
	}

}
