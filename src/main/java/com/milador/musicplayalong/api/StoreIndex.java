/*
 * Fetches the store front page for one store ID and exposes its parts as typed collections:
 * category, genre and publisher items; several product shelves; banners; and plain fields such as
 * store name and product count. Every getter parses fresh from the "data" object of mResponse, so
 * it returns null when no reply is held. The class also overrides caching. A reply is written to a
 * file named by store ID and language, and the file is reused for an hour, or at any age while the
 * network is not ready.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.Banner;
import com.milador.musicplayalong.Product;
import com.milador.musicplayalong.ProductListVM;
import com.milador.musicplayalong.ShowStoreItem;
import com.milador.musicplayalong.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreIndex extends BaseApi {
	private static final boolean DEBUG = false;
	
	private static final String FUNCTION_NAME = "api/Store/Index";
	/**
	 * Freshness window for the cached reply: 3,600,000 ms is 60 × 60 × 1000, one hour.
	 */
	private static final long CACHE_EXPIRE_DURATION_MS = 3600000; // 1 hour
	
	private String mToken;
	private String mStoreID;
	
	/**
	 * Integer link-type codes published for other classes; nothing in this class reads them.
	 */
	public static final int LINK_TYPE_NONE = 0;
	public static final int LINK_TYPE_PURCHASE_CREDIT = 1;
	public static final int LINK_TYPE_URL = 2;
	public static final int LINK_TYPE_SEARCH = 3;
	public static final int LINK_TYPE_SEARCH_PACKAGE = 4;
	public static final int LINK_TYPE_SEARCH_PRODUCT = 5;
	public static final int LINK_TYPE_PACKAGE_PAGE = 6;
	public static final int LINK_TYPE_PRODUCT_PAGE = 7;
	public static final int LINK_TYPE_REDEEM_PAGE = 8;
	
	/**
	 * Marketing label codes are strings, not ints, unlike the link types above.
	 */
	public static final String MARKETING_LABEL_TYPE_ONSALE = "1";
	public static final String MARKETING_LABEL_TYPE_RECOMMEND = "2";
	public static final String MARKETING_LABEL_TYPE_NEW = "3";
	
	public StoreIndex(Context context, String token, String storeID) {
		this.mContext = context;
		this.mToken = token;
		this.mStoreID = storeID;
		
		this.mFunctionName = StoreIndex.FUNCTION_NAME;
	}
	
	public String getSysSituPic() {
		return this.getData("SysSituPic");
	}
	
	public int getProductCount() {
		return this.getDataInt("ProductCount");
	}
	
	public String getInsMapping() {
		return this.getData("InsMapping");
	}
	
	public HashMap<String, ShowStoreItem> getPublishers() {
		return this.getShowStoreMap("Publishers");
	}
	
	public HashMap<String, ShowStoreItem> getGenre() {
		return this.getShowStoreMap("Genre");
	}
	
	public HashMap<String, ShowStoreItem> getCategory() {
		return this.getShowStoreMap("Category");
	}
	
	/**
	 * Builds a map keyed by each item's ID. Two items with the same ID keep only the later one,
	 * and the array's order is lost; use getShowStoreList when order matters.
	 */
	private HashMap<String, ShowStoreItem> getShowStoreMap(String key) {
		HashMap<String, ShowStoreItem> list = null;
		
		if (DEBUG) {
		} else {			
			if (this.mResponse == null) {
			} else {
				// The map is created before parsing, so a JSON error partway through returns the
				// items parsed so far rather than null. A missing key returns an empty map.
				list = new HashMap<String, ShowStoreItem>();
				
				try {
					JSONObject data = this.mResponse.getJSONObject("data");
					JSONArray array = data.getJSONArray(key);
					for (int i = 0; i < array.length(); i++) {
						JSONObject param = array.getJSONObject(i);
						ShowStoreItem item = new ShowStoreItem();
						item.setID(param.getString("ID"));
						item.setName(param.getString("Name"));
						item.setImage(param.getString("Image"));
						
						list.put(item.getID(), item);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return list;
	}
	
	public List<ShowStoreItem> getCategoryList() {
		return this.getShowStoreList("Category");
	}
	
	public List<ShowStoreItem> getGenreList() {
		return this.getShowStoreList("Genre");
	}
	
	public List<ShowStoreItem> getPublisherList() {
		return this.getShowStoreList("Publishers");
	}
	
	/**
	 * Keeps the array order and any duplicate IDs, unlike getShowStoreMap. A parse error midway
	 * leaves a partial list.
	 */
	private List<ShowStoreItem> getShowStoreList(String key) {
		List<ShowStoreItem> list = null;
		
		if (DEBUG) {
		} else {			
			if (this.mResponse == null) {
			} else {
				list = new ArrayList<ShowStoreItem>();
				
				try {
					JSONObject data = this.mResponse.getJSONObject("data");
					JSONArray array = data.getJSONArray(key);
					for (int i = 0; i < array.length(); i++) {
						JSONObject param = array.getJSONObject(i);
						ShowStoreItem item = new ShowStoreItem();
						item.setID(param.getString("ID"));
						item.setName(param.getString("Name"));
						item.setImage(param.getString("Image"));
						
						list.add(item);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return list;
	}
	
	public List<Product> getHotDownloadList() {
		return this.getProductList("HotDownload");
	}
	
	public List<Product> getNewReleaseList() {
		return this.getProductList("NewRelease");
	}
	
	public List<Product> getSpecialPackageList() {
		return this.getProductList("SpecialPackage");
	}
	
	public List<Product> getRecommendList() {
		return this.getProductList("Recommend");
	}		
	
	/**
	 * Each array element is wrapped as a ProductListVM and exposed through the Product type. A
	 * missing shelf key gives an empty list, not null.
	 */
	private List<Product> getProductList(String key)  {
		List<Product> list = null;
		
		if (DEBUG) {
		} else {
			if (this.mResponse == null) {
			} else {
				list = new ArrayList<Product>();
				
				try {
					JSONObject data = this.mResponse.getJSONObject("data");
					
					JSONArray products = data.getJSONArray(key);
					for (int i = 0; i < products.length(); i++) {
						JSONObject productData = products.getJSONObject(i);
						Product product = new ProductListVM(productData);
						
						list.add(product);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return list;
	}
	
	public HashMap<String, Product> getHotDownload() {
		return this.getProductMap("HotDownload");
	}
	
	public HashMap<String, Product> getNewRelease() {
		return this.getProductMap("NewRelease");
	}
	
	public HashMap<String, Product> getRecommend() {
		return this.getProductMap("Recommend");
	}		
	
	/**
	 * Same parsing as getProductList, but keyed by getProductID. If product IDs repeat, the later
	 * entry replaces the earlier one.
	 */
	private HashMap<String, Product> getProductMap(String key)  {
		HashMap<String, Product> products = null;
		
		if (DEBUG) {
		} else {
			if (this.mResponse == null) {
			} else {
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

	public Banner[] getBanner() {
		Banner[] ret = null;

		if (DEBUG) {
		} else {
			if (this.mResponse == null) {
			} else {
				try {
					JSONObject data = this.mResponse.getJSONObject("data");
					JSONArray array = data.getJSONArray("Banner");
					// The array is sized before the loop, so a malformed entry at index i leaves
					// slots i and after as null in the returned array.
					ret = new Banner[array.length()];
					for (int i = 0; i < array.length(); i++) {
						JSONObject param = array.getJSONObject(i);
						Banner item = new Banner();
						item.setTitle(param.getString("Title"));
						item.setLinkType(param.getInt("LinkType"));
						item.setLinkUrl(param.getString("LinkUrl"));
						item.setImage(param.getString("Image"));
						ret[i] = item;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	public String getStoreID() {
		String ret = null;
		
		if (DEBUG) {
		} else {
			if (this.mResponse == null) {
			} else {
				try {
					JSONObject data = this.mResponse.getJSONObject("data");
					ret = data.getString("StoreID");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return ret;
	}
	
	public String getStoreName() {
		String ret = null;
		
		if (DEBUG) {
		} else {
			if (this.mResponse == null) {
			} else {
				try {
					JSONObject data = this.mResponse.getJSONObject("data");
					ret = data.getString("StoreName");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return ret;
	}
	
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
	
	private int getDataInt(String key) {
		// 999 is what callers get when there is no reply or no ProductCount key, so it cannot be
		// told apart from a real count of 999.
		int ret = 999;
		
		if (DEBUG) {
		} else {
			if (this.mResponse == null) {
			} else {
				try {
					JSONObject data = this.mResponse.getJSONObject("data");
					ret = data.getInt(key);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return ret;
	}
	
	@Override
	protected JSONObject getApiInput() {
		JSONObject input = new JSONObject();
		
		if (DEBUG) {
		} else {			
			try {
				input.put("StoreID", this.mStoreID);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return input;
	}

	@Override
	protected Map<String, String> getRequestProperty() {
		Map<String, String> request = new HashMap<String, String>();
		
		if (DEBUG) {
		} else {			
			request.put("Accept-Language", this.getLanguage());
			request.put("AccessToken", this.mToken);
			request.put("AppType", Utils.getAppType(this.mContext));
			request.put("Content-Type", "application/json");
		}
		
		return request;
	}
	
	/**
	 * The file name uses the StoreID from the reply, not from the request. If that key is missing,
	 * storeID stays null and the name becomes "StoreIndex_null_" plus the language.
	 */
	@Override protected void addResponseToCache(JSONObject apiInput, JSONObject response) { // ignore apiInput
		String storeID = null;
		
		try {
			JSONObject data = response.getJSONObject("data");
			storeID = data.getString("StoreID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The language is part of the name, so each store keeps one cache file per language, and a
		// language change never reuses another language's reply.
		String cachedFilename = mContext.getFilesDir().getAbsolutePath() + "/StoreIndex_" + storeID +"_" + getLanguage();
		saveToFile(cachedFilename);
	}
	
	/**
	 * The lookup key comes from the request's StoreID. A hit therefore needs the server to echo
	 * the same StoreID that was asked for.
	 */
	@Override protected JSONObject loadResponseFromCache(JSONObject apiInput) {
		JSONObject object = null; 
		String storeID = null;
		
		try {
			storeID = apiInput.getString("StoreID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This must build the same path as addResponseToCache, or cached files are never found.
		String cachedFilename = mContext.getFilesDir().getAbsolutePath() + "/StoreIndex_" + storeID +"_" + getLanguage();
		File cachedFile = new File(cachedFilename);
		
		if (cachedFile.exists() == false) {
		} else if ((System.currentTimeMillis() - cachedFile.lastModified() < CACHE_EXPIRE_DURATION_MS) || (!Utils.isNetworkReady(mContext))) {
			object = loadFromFile(cachedFilename);
		}
		
		return object;
	}
}
