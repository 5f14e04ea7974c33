/*
 * Adds a product to the signed-in member's products through api/Member/MyProductAdd. The body
 * holds only the ProductID, and the member is identified by the token sent in the AccessToken
 * header. Nothing in this class reads the reply back for callers.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProductAdd extends BaseApi {
	private static final boolean DEBUG = false; 

    private static final String FUNCTION_NAME = "api/Member/MyProductAdd";
    private String mToken;
    private String mProductID;
    
    public MyProductAdd(Context context, String token, String productID) {
    	mContext = context;
    	mToken = token;
    	mProductID = productID;
        mFunctionName = FUNCTION_NAME;
    }
    
    private String getData(String key) {
    	String ret = null;
    	if (mResponse != null) {
	    	try {
	    		JSONObject data = mResponse.getJSONObject("data");
	    		ret = data.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	
    	return ret;
    }
    
	@Override
	protected Map<String, String> getRequestProperty() {
        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("Accept-Language", getLanguage());
        // The token from the constructor identifies the member, since the body has no member
        // field.
        requestMap.put("AccessToken", mToken);
        requestMap.put("AppType", Utils.getAppType(mContext));
        requestMap.put("Content-Type", "application/json");   
		return requestMap;
	}
	
	@Override
	protected JSONObject getApiInput() {
		JSONObject apiInput = new JSONObject();
		try {
			// If the put fails, an empty JSON object is still returned and sent.
			apiInput.put("ProductID", mProductID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return apiInput;
	}

	
}
