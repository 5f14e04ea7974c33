/*
 * Loads the member profile for an access token from api/Member/Info and exposes it as a
 * MemberInfo. Replies are cached in a single "Info" file under the app's files directory.
 * loadResponseFromCache reuses the file for an hour, or for longer while offline. loadFromCache
 * reads the file regardless of age and marks the call successful, so getMemberInfo can be used
 * without any network call.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.MemberInfo;
import com.milador.musicplayalong.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Info extends BaseApi {
	private static final boolean DEBUG = false; 

    private static final String FUNCTION_NAME = "api/Member/Info";
    private String mToken;
    
    /**
     * 60*60*1000 = 3,600,000 ms.
     */
    private static final long CACHE_EXPIRE_DURATION_MS = 60 * 60 * 1000; // 1 hour
    
    public Info(Context context, String token) {
    	mContext = context;
    	mToken = token;
        mFunctionName = FUNCTION_NAME;
        mForceTimeout = true;
    }
    
    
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
	protected Map<String, String> getRequestProperty() {
        HashMap<String, String> requestMap = new HashMap<>();
        requestMap.put("Accept-Language", getLanguage());
        requestMap.put("AccessToken", mToken);
        requestMap.put("AppType", Utils.getAppType(mContext));
        requestMap.put("Content-Type", "application/json");   
		return requestMap;
	}
	
	@Override
	protected void addResponseToCache(JSONObject apiInput, JSONObject response) {
		// The file name does not include the token, so one file serves whichever token made the
		// latest call.
		String cachedFilename = mContext.getFilesDir().getAbsolutePath() + "/Info";
		saveToFile(cachedFilename);
	}
	
	@Override
	protected JSONObject loadResponseFromCache(JSONObject apiInput) {
		JSONObject response = null;
		String cachedFilename = mContext.getFilesDir().getAbsolutePath() + "/Info";
		File cachedFile = new File(cachedFilename);
		if (cachedFile.exists()) {
			// Example: a file written 50 minutes ago (3,000,000 ms) is reused. One written 2 hours
			// ago is reused only when Utils.isNetworkReady is false.
			long timeSinceLastMod = System.currentTimeMillis() - cachedFile.lastModified();
			if (timeSinceLastMod < CACHE_EXPIRE_DURATION_MS || !Utils.isNetworkReady(mContext)) {
				response = loadFromFile(cachedFilename);
			}
		}
		
		return response;
	}
	
	/**
	 * Unlike CodeList.loadFromCache, this sets this instance's mResponse and mStatus. It returns
	 * false when the file is missing or loadFromFile gives null, and leaves the instance unchanged
	 * in that case.
	 */
	public boolean loadFromCache() {
		boolean ret = false;
		String cachedFilename = mContext.getFilesDir().getAbsolutePath() + "/Info";
		File cachedFile = new File(cachedFilename);
		if (cachedFile.exists()) {
			JSONObject response = loadFromFile(cachedFilename);
			if (response != null) {
				mResponse = response;
				mStatus = SUCCESS;
				ret = true;
			}
		}
		
		return ret;
	}
}
