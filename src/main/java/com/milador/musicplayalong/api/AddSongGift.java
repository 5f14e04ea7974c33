/*
 * Posts a store ID with the access token to the song-gift endpoint and turns the "data" array of
 * the response into products keyed by product ID.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.Product;
import com.milador.musicplayalong.ProductListVM;
import com.milador.musicplayalong.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddSongGift extends BaseApi {
	private static final boolean DEBUG = false;
	
	private static final String FUNCTION_NAME = "api/Store/AddSongGift";
	
	private String mToken;
	private String mStoreID;	
	
    public AddSongGift(Context context, String token, String storeID) {
    	mContext = context;
    	mToken = token;
    	mStoreID = storeID;
		mFunctionName = FUNCTION_NAME;
	}

    /**
     * Returns null until a successful response is held; each array element becomes a
     * ProductListVM, and a repeated product ID keeps the later element. A parse error stops the
     * loop and returns the entries built so far.
     */
    public HashMap<String, Product> getProducts() {
    	if (mResponse == null) return null;
    	
    	HashMap<String, Product> list = new HashMap<String, Product>();
    	
    	try {
    		JSONArray arr = mResponse.getJSONArray("data");
    		for (int i = 0; i < arr.length(); i++) {
    			JSONObject object = arr.getJSONObject(i);
    			Product product = new ProductListVM(object);
    			
    			list.put(product.getProductID(), product);
    		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	return list;
    }
    
	@Override
	protected JSONObject getApiInput() {
		JSONObject input = new JSONObject();
		try {
			input.put("StoreID", mStoreID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
    	return input;
	}
	
	@Override
	protected Map<String, String> getRequestProperty() {
		Map<String, String> hash = new HashMap<String, String>();
		
		hash.put("Accept-Language", getLanguage());
		// The token travels in the AccessToken header, not in the JSON body.
		hash.put("AccessToken", mToken);
		hash.put("AppType", Utils.getAppType(mContext));
		hash.put("Content-Type", "application/json");
		
		return hash;
	}
}
