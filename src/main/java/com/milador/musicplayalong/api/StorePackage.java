/*
 * Fetches one store package by product ID and exposes its contents. The whole reply can be read as
 * a ShowProduct. Its ProductList and PackageList arrays become maps of products keyed by product
 * ID, and Genre, Description, Title and Cover are read as strings. The request sends ProductID in
 * the body and the access token, language and app type in headers. Every getter re-parses the
 * "data" object of mResponse and returns null when no reply is held.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.Product;
import com.milador.musicplayalong.ProductListVM;
import com.milador.musicplayalong.ShowProduct;
import com.milador.musicplayalong.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorePackage extends BaseApi {
	private static final boolean DEBUG = false;
	
	private static final String FUNCTION_NAME = "api/Store/Package";
	private String mToken;
	private String mProductID;
	
	public StorePackage(Context context, String token, String productID) {
		this.mContext = context;
		this.mToken = token;
		this.mProductID = productID;
		
		this.mFunctionName = StorePackage.FUNCTION_NAME;
	}
	
	/**
	 * The whole "data" object is handed to ShowProduct. If "data" is missing, the result is null
	 * after a printed trace.
	 */
	public ShowProduct getShowProduct() {
		ShowProduct ret = null;
		
		if (DEBUG) {
		} else {
			if (this.mResponse == null) {
			} else {
				try {
					JSONObject data = this.mResponse.getJSONObject("data");
					ret = new ShowProduct(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
			
		return ret;
	}
	
	public HashMap<String, Product> getProductList() {
		// The public no-argument method delegates to the private overload of the same name that
		// takes the JSON key.
		return this.getProductList("ProductList");
	}
	
	public HashMap<String, Product> getPackageList() {
		return this.getProductList("PackageList");
	}
	
	public String getGenre() {
		return this.getData("Genre");
	}
	
	public String getDescription() {
		return this.getData("Description");
	}
	
	public String getTitle() {
		return this.getData("Title");
	}
	
	public String getCover() {
		return this.getData("Cover");
	}
	
	/**
	 * Each element becomes a ProductListVM keyed by getProductID. Repeated IDs keep only the last
	 * entry, and array order is not kept.
	 */
	private HashMap<String, Product> getProductList(String key) {
		HashMap<String, Product> products = null;
		
		if (DEBUG) {
		} else {
			if (this.mResponse == null) {
			} else {
				// The map exists before parsing starts, so a missing key gives an empty map. A bad
				// element midway returns the products parsed before it.
				products = new HashMap<String, Product>();
				
				try {
					JSONObject data = this.mResponse.getJSONObject("data");
					
					JSONArray array = data.getJSONArray(key);
					for (int i = 0; i < array.length(); i++) {
						JSONObject productData = array.getJSONObject(i);
						Product product = new ProductListVM(productData);
						
						products.put(product.getProductID(), product);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return products;
	}
	
	/**
	 * Returns the named string from "data", or null when there is no reply or no such key.
	 */
	private String getData(String key) {
		String ret = null;
		
		if (DEBUG) {
		} else {
			if (this.mResponse == null) {
			} else {
				try {
					JSONObject data = this.mResponse.getJSONObject("data");
					ret = data.getString(key);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return ret;
	}

	@Override
	protected JSONObject getApiInput() {
		JSONObject apiInput = new JSONObject();
		
		if (DEBUG) {
		} else {
			try {
				apiInput.put("ProductID", this.mProductID);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return apiInput;
	}

	@Override
	protected Map<String, String> getRequestProperty() {
		Map<String, String> request = new HashMap<String, String>();
		
		if (DEBUG) {
		} else {
			request.put("Accept-Language", this.getLanguage());
			// The token is sent as a header; the body holds only ProductID.
			request.put("AccessToken", this.mToken);
			request.put("AppType", Utils.getAppType(this.mContext));
			request.put("Content-Type", "application/json");
		}
		
		return request;
	}
}
