/*
 * Runs a store search at api/Store/Search, sending the caller's criteria map as a flat JSON object
 * under the member's token. The response's data object holds separate Product and Package arrays.
 * Each array is exposed as an ordered list or as a map keyed by product ID, and there is also a
 * ResultStatus string. Every accessor re-parses mResponse on each call and returns null before a
 * response exists.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.Product;
import com.milador.musicplayalong.ProductListVM;
import com.milador.musicplayalong.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search  extends BaseApi {

	public static final String SEARCH_RESULT_NORMAL = "0";
	public static final String SEARCH_RESULT_NODATA_1 = "1";
	public static final String SEARCH_RESULT_NODATA_2 = "2";
	public static final String SEARCH_RESULT_NODATA_3 = "3";
	
	public static final String SEARCH_TYPE_KEYWORD = "Keyword";
	public static final String SEARCH_TYPE_MUSICSTYLE = "MusicStyle";
	public static final String SEARCH_TYPE_MUSICKIND = "MusicKind";
	public static final String SEARCH_TYPE_COMPOSER = "Composer";
	public static final String SEARCH_TYPE_LEVEL = "Level";
	public static final String SEARCH_TYPE_GENRE = "Genre";
	public static final String SEARCH_TYPE_BPM = "BPM";
	public static final String SEARCH_TYPE_CATEGORY = "Category";
	public static final String SEARCH_TYPE_PLAYTYPE= "PlayType";
	public static final String SEARCH_TYPE_SOLO = "Solo";
	public static final String SEARCH_TYPE_PUBLISHERS = "Publishers";

	private static final boolean DEBUG = false;
	private static final String FUNCTION_NAME = "api/Store/Search";

	private String mToken;
	private Map<String, String> mSearchItems;

	public Search(Context context, String token, Map<String, String> searchItems) {
		this.mContext = context;
		this.mToken = token;
		this.mSearchItems = searchItems;
		
		this.mFunctionName = FUNCTION_NAME;
	}
	
	/**
	 * The public list and package methods share one parser and differ only in the data key they
	 * read.
	 */
	public List<Product> getProductList() {
		return getProductList("Product");
	}
	
	public List<Product> getPackageList() {
		return getProductList("Package");
	}
	
	/**
	 * Each entry becomes a ProductListVM. A missing array gives an empty list, and a bad entry
	 * stops the loop while keeping the items before it.
	 */
	private List<Product> getProductList(String key) {
		if (mResponse == null)
			return null;
		
		List<Product> result = new ArrayList<Product>();
		try {
			JSONObject data = mResponse.getJSONObject("data");
			JSONArray array = data.getJSONArray(key);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				Product item = new ProductListVM(obj);
				result.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public HashMap<String, Product> getProductMap() {
		return getProductMap("Product");
	}
	
	public HashMap<String, Product> getPackageMap() {
		return getProductMap("Package");
	}
	
	public String getResultStatus() {
		return getData("ResultStatus");
	}
	
	/**
	 * HashMap order is not response order, so callers that need the server's order must use the
	 * list form. A repeated product ID keeps only the last entry.
	 */
	private HashMap<String, Product> getProductMap(String key) {
		if (mResponse == null)
			return null;

		HashMap<String, Product> result = new HashMap<String, Product>();
		try {
			JSONObject data = mResponse.getJSONObject("data");
			JSONArray array = data.getJSONArray(key);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				Product item = new ProductListVM(obj);
				result.put(item.getProductID(), item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null when there is no response or when data lacks the key.
	 */
	private String getData(String key) {
		String result = null;
		if (mResponse == null)
			return result;
		
		try {
			JSONObject data = mResponse.getJSONObject("data");
			result = data.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Copies every entry as a string property. org.json drops a key whose value is null, so
	 * {Keyword=bach, Level=null} sends {"Keyword":"bach"}. A null map throws NullPointerException.
	 */
	@Override
	protected JSONObject getApiInput() {
		JSONObject result = new JSONObject();
		try {
			for (Map.Entry<String, String> entry : mSearchItems.entrySet()) {
				result.put(entry.getKey(), entry.getValue());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Uses the token passed in; the other headers match the other calls.
	 */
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
