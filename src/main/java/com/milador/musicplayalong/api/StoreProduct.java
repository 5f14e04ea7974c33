/*
 * Wraps the store's product endpoint: it sends the product ID as the JSON body, with language,
 * token, app type and content-type headers, then reads fields from the "data" object of the
 * response. Every getter goes through one of four private readers, which return null when there is
 * no response. The int reader returns 9999 instead, and all of them print JSON errors rather than
 * throw them. A response can also be loaded from a file, and the getters then work without any
 * request.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.Product;
import com.milador.musicplayalong.ProductListVM;
import com.milador.musicplayalong.ShowProduct;
import com.milador.musicplayalong.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreProduct extends BaseApi {
	private static final boolean DEBUG = false;
	
	public static final String FUNCTION_NAME = "api/Store/Product";
	
	/**
	 * Read only by getRequestProperty and getApiInput; both fields stay null when the object is
	 * built from a file.
	 */
	private String mToken;
	private String mProductID;
	
	/**
	 * Builds the object from a response saved in a file, with status SUCCESS, so the getters can be used
	 * without a network call.
	 */
	public StoreProduct(String filename) {
		mResponse = loadFromFile(filename);
		
		mStatus = SUCCESS;
	}
	
	/**
	 * Sets what the request needs; the getters return null until a response is stored in
	 * mResponse.
	 */
	public StoreProduct(Context context, String token, String productID) {
		mContext = context;
		mToken = token;
		mProductID = productID;
		mFunctionName = FUNCTION_NAME;
	}
	
	public String getTrialMP3() {
		return getData("TrialMP3");
	}
	
	public ShowProduct getShowProduct() {
		ShowProduct showProduct = null;
		
		if (mResponse != null) {
			try {
				JSONObject objData = mResponse.getJSONObject("data");
				showProduct = new ShowProduct(objData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return showProduct;
	}
	
	public String getProductID() {
		return getData("ProductID");
	}
	
	public int getCredit() {
		return getDataInt("Credit");
	}
	
	public String getPriceLabel() {
		return getData("PriceLabel");
	}
	
	public HashMap<String, Product> getAlsoBuyProduct() {
		return getProductMap("AlsoBuyProduct");
	}
	
	public HashMap<String, Product> getAlsoBuyPackage() {
		return getProductMap("AlsoBuyPackage");
	}
	
	public String getProductType() {
		return getData("ProductType");
	}
	
	public List<Product> getPackageList() {
		return getProductList("PackageList");
	}
	
	/**
	 * Reads the same PackageList array as getPackageList, but keyed by product ID.
	 */
	public HashMap<String, Product> getPackageMap() {
		return getProductMap("PackageList");
	}
	
    public String getGenre(){
    	return getData("Genre");
    }
	
    public String getDescription(){
    	return getData("Description");
    }
    
    public String getTitle(){
    	return getData("Title");
    }
    
    public String getCover(){
    	return getData("Cover");
    }
    
    /**
     * Builds a map from product ID to a ProductListVM for each element of data[key], and a
     * repeated ID keeps the later element. Returns null only when there is no response, and an
     * empty map when the key is missing. If the second of three elements fails to parse, the map
     * holds only the first.
     */
    private HashMap<String, Product> getProductMap(String key) {
		HashMap<String, Product> result = null;
		if (mResponse != null) {
			result = new HashMap<String, Product>();
			JSONObject obj;
			JSONArray data;
			try {
				obj = mResponse.getJSONObject("data");
				data = obj.getJSONArray(key);
				
				for (int i = 0; i < data.length(); i++) {
					JSONObject dataObj = data.getJSONObject(i);
					Product p = new ProductListVM(dataObj);
					result.put(p.getProductID(), p);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Same walk as getProductMap, but it keeps array order and duplicates; a parse failure stops
	 * the loop and returns the elements read before it.
	 */
	private List<Product> getProductList(String key) {
		List<Product> result = null;
		if (mResponse != null) {
			result = new ArrayList<Product>();
			JSONObject obj;
			JSONArray data;
			try {
				obj = mResponse.getJSONObject("data");
				data = obj.getJSONArray(key);
				for (int i = 0; i < data.length(); i++) {
					JSONObject dataObj = data.getJSONObject(i);
					Product p = new ProductListVM(dataObj);
					result.add(p);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	private String getData(String key) {
		String result = null;
		
		if (mResponse != null) {
			try {
				JSONObject obj = mResponse.getJSONObject("data");
				result = obj.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Returns 9999 when there is no response, or when the key is missing or not an int, so callers
	 * cannot tell that case from a real 9999.
	 */
	private int getDataInt(String key) {
		int result = 9999;
		
		if (mResponse != null) {
			try {
				JSONObject obj = mResponse.getJSONObject("data");
				result = obj.getInt(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	@Override
	protected JSONObject getApiInput() {
		JSONObject input = new JSONObject();
		try {
			input.put("ProductID", mProductID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return input;
	}

	/**
	 * Headers sent with the request; AccessToken is the token given to the constructor.
	 */
	@Override
	protected Map<String, String> getRequestProperty() {
		Map<String, String> mapRequestProperty = new HashMap<String, String>();
        mapRequestProperty.put("Accept-Language", getLanguage());
        mapRequestProperty.put("AccessToken", mToken);
        mapRequestProperty.put("AppType", Utils.getAppType(mContext));
        mapRequestProperty.put("Content-Type", "application/json");
        
        return mapRequestProperty;
	}
}
