/*
 * Fetches the member's product list from api/Member/MyProductList and keeps one copy of the
 * response in the file MyProductList under the app's files directory. The overridden hooks write
 * that file and serve it while it is under an hour old or the device is offline, while
 * loadFromCache reads it with no age check. The getters then turn the response's data array into
 * Product objects.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.Product;
import com.milador.musicplayalong.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProductList  extends BaseApi {

	private static final boolean DEBUG = false;
	private static final String FUNCTION_NAME = "api/Member/MyProductList";
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms, one hour.
	 */
	private static final long CACHE_EXPIRE_DURATION_MS = 1000 * 60 * 60;

	private String mToken;
	private List<Product> mProductList;

	public MyProductList(Context context, String token) {
		this.mContext = context;
		this.mToken = token;

		this.mFunctionName = FUNCTION_NAME;
		this.mForceTimeout = false;
		this.mConnectionTimeout = 30000;
		this.mReadTimeout = 30000;
	}

	/**
	 * Parses data once and returns the same list afterwards, even if mResponse is replaced later.
	 * A parse error keeps the items read so far, so a missing data array gives an empty list.
	 */
	public List<Product> getProductList() {
		if (mResponse == null)
			return null;
		
		if (mProductList != null)
			return mProductList;

		List<Product> result = new ArrayList<Product>();
		try {
			JSONArray data = mResponse.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject obj = data.getJSONObject(i);
				Product item = new Product(obj);
				result.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.mProductList = result;
		return result;
	}
	
	/**
	 * Rebuilt on every call and keyed by product ID; a later duplicate ID replaces the earlier
	 * entry.
	 */
	public HashMap<String, Product> getProductMap() {
		if (mResponse == null)
			return null;

		HashMap<String, Product> result = new HashMap<String, Product>();
		try {
			JSONArray data = mResponse.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject obj = data.getJSONObject(i);
				Product item = new MyProductListVM(obj);
				result.put(item.getProductID(), item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Uses the file whatever its age; returns false when the file is missing or loadFromFile
	 * returns null.
	 */
	public boolean loadFromCache() {
		boolean result = false;
		String fullPath = mContext.getFilesDir().getAbsolutePath() + "/MyProductList";
		File file = new File(fullPath);
		if (file.exists()) {
			JSONObject response = loadFromFile(fullPath);
			if (response != null) {
				mResponse = response;
				mStatus = SUCCESS;
				result = true;
			}
		}
		
		return result;
	}
	
	@Override
	protected void addResponseToCache(JSONObject apiInput, JSONObject response) {
		String fullPath = mContext.getFilesDir().getAbsolutePath() + "/MyProductList";
		saveToFile(fullPath);
	}

	@Override
	protected JSONObject loadResponseFromCache(JSONObject apiInput) {
		String fullPath = mContext.getFilesDir().getAbsolutePath() + "/MyProductList";
        JSONObject result = null;
        File file = new File(fullPath);
        if (file.exists()) {
            // Example: a file written 30 minutes ago gives 1,800,000 ms, under the limit, so it is
            // read; at two hours old it is read only when the network is not ready.
            long now = System.currentTimeMillis();
            long last = file.lastModified();
            // Use the cached response while it is fresh, or whenever the network is unavailable.
        	if ((now - last < CACHE_EXPIRE_DURATION_MS) || (!Utils.isNetworkReady(mContext))) {
        		result = loadFromFile(fullPath);
            }
        }
        return result;
	}
	
	@Override
	protected Map<String, String> getRequestProperty() {
		Map<String, String> result = new HashMap<String, String>();
		result.put("Accept-Language", getLanguage());
		result.put("AccessToken", this.mToken);
		result.put("AppType", Utils.getAppType(mContext));
		result.put("Content-Type", "application/json");
		return result;
	}

}
