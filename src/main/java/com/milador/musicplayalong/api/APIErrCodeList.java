/*
 * Keeps a process-wide map from error-code ID to display name, filled from the "data" array of
 * this endpoint's response. The map is rebuilt from a per-language file cache or from a fresh
 * successful response, and each successful response is written back to that file. Requests arm the
 * base class's timeout watcher, and getError reads whatever map was built last.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIErrCodeList extends BaseApi {
	private static final boolean DEBUG = false;
	
	private static final String FUNCTION_NAME = "api/System/APIErrCodeList";
	
	/**
	 * Shared by all instances; each rebuild swaps in a new map instead of clearing this one, and a
	 * repeated ID keeps the last name read.
	 */
	private static HashMap<String, String> sErrCodeList = new HashMap<String, String>();
	private static final long CACHE_EXPIRE_DURATION_MS = 86400000; // 24 hours
	
    public APIErrCodeList(Context context) {
    	mContext = context;
    	
		mFunctionName = FUNCTION_NAME;
		
		mForceTimeout = true;
	}

    public static String getError(String key) {
    	return sErrCodeList.get(key);
    }

    /**
     * Reads the cached file whatever its age; returns true only when the file exists and its data
     * array parses, and a missing file leaves the current map as it was.
     */
    public boolean loadFromCache() {
    	boolean isLoadSuccess = false;
		String filename = mContext.getFilesDir().getAbsolutePath() + "/APIErrCodeList_" + getLanguage();
		File file = new File(filename);
		if (file.exists()) {
			JSONObject object = loadFromFile(filename);
			try {
				sErrCodeList = new HashMap<String, String>();
				JSONArray arr = object.getJSONArray("data");
				for (int i = 0; i < arr.length(); i++) {
	    			String idx = arr.getJSONObject(i).getString("ID");
	    			String name = arr.getJSONObject(i).getString("Name");
	    			sErrCodeList.put(idx, name);
	    		}
				isLoadSuccess = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return isLoadSuccess;
    }

	@Override
	protected void addResponseToCache(JSONObject input, JSONObject response) {
		// The base class sets mResponse to this response before calling here, so saving it stores
		// the body just received, under a locale-keyed name such as APIErrCodeList_en-US.
		String filename = mContext.getFilesDir().getAbsolutePath() + "/APIErrCodeList_" + getLanguage();
		saveToFile(filename);
	}
	
	@Override
	protected JSONObject loadResponseFromCache(JSONObject input) {
		JSONObject object = null;
		String filename = mContext.getFilesDir().getAbsolutePath() + "/APIErrCodeList_" + getLanguage();
		File file = new File(filename);
		// The file is used when under 24 hours old, or at any age while the network is not ready;
		// e.g. a 25-hour-old file with the network up gives null, so request goes to the server.
		if (file.exists() && (System.currentTimeMillis() - file.lastModified() < CACHE_EXPIRE_DURATION_MS || !Utils.isNetworkReady(mContext))) {
			object = loadFromFile(filename);
			
			try {
				sErrCodeList = new HashMap<String, String>();
				JSONArray arr = object.getJSONArray("data");
		    	for (int i = 0; i < arr.length(); i++) {
	    			String idx = arr.getJSONObject(i).getString("ID");
	    			String name = arr.getJSONObject(i).getString("Name");
	    			sErrCodeList.put(idx, name);
	    		}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return object;
	}
	
	@Override
	protected Map<String, String> getRequestProperty() {
		Map<String, String> hash = new HashMap<String, String>();
		
		hash.put("Accept-Language", getLanguage());
		hash.put("AppType", Utils.getAppType(mContext));
		hash.put("Content-Type", "application/json");
		
		return hash;
	}
	
	@Override
	protected void onPostExecute(JSONObject object) {
		// Runs first, so mStatus is set and the listener has already been told before the map
		// below is rebuilt.
		super.onPostExecute(object);
		try {
			if (mStatus == SUCCESS) {
				sErrCodeList = new HashMap<String, String>();
				JSONArray arr = object.getJSONArray("data");
		    	for (int i = 0; i < arr.length(); i++) {
	    			String idx = arr.getJSONObject(i).getString("ID");
	    			String name = arr.getJSONObject(i).getString("Name");
	    			sErrCodeList.put(idx, name);
	    		}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
