/*
 * Fetches the app's reference lists (search items, music stores, member instruments, countries)
 * from api/System/CodeList and keeps the reply in the static sResponse, so every instance and the
 * static accessors share one copy. sResponse is filled by onPostExecute after a network call, by
 * loadResponseFromCache, or by loadFromCache; the static accessors must only run after one of
 * these, because most of them dereference sResponse directly. The reply is also stored in a
 * per-language file under the app's files directory and reused for 24 hours, or for longer while
 * the network is not ready.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.Country;
import com.milador.musicplayalong.MemberIns;
import com.milador.musicplayalong.MusicStoreItem;
import com.milador.musicplayalong.SearchItem;
import com.milador.musicplayalong.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CodeList extends BaseApi {
    private static final boolean DEBUG = false;

    private static final String FUNCTION_NAME = "api/System/CodeList";

    /**
     * Shared by all instances; every static accessor parses from it on each call, except
     * getMemberIns once it has memoized.
     */
    private static JSONObject sResponse;
    
    /**
     * 24*60*60*1000 = 86,400,000 ms, which still fits in int arithmetic before being widened to
     * long.
     */
    private static final long CACHE_EXPIRE_DURATION_MS = 24 * 60 * 60 * 1000; // 24 hours
    
    /**
     * Memo for getMemberIns; it is set only after a full parse succeeds and is never reset when
     * sResponse changes.
     */
    private static MemberIns [] sInsArray;
    
    public CodeList(Context context) {
        mContext = context;
        mFunctionName = FUNCTION_NAME;
        mForceTimeout = true;
    }
    
    /**
     * Keeps only the MusicKind entries whose ID appears in the genre's WithMusicKind list.
     * Example: WithMusicKind ["2","5"] with MusicKind IDs 1, 2, 3 returns just the item for "2".
     * The order follows the MusicKind array, not the genre's list. A genre with a null list gives
     * an empty list.
     */
    public static List<SearchItem> getSearchItemListByGenre(SearchItem genre) {	
    	List<String> mkList = genre.getWithMusicKind();   	
    	List<SearchItem> list = new ArrayList<SearchItem>();
    	if (mkList != null) {
	    	try {
				JSONArray dataArray = sResponse.getJSONObject("data").getJSONObject("SearchItem").getJSONArray("MusicKind");			
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject data = dataArray.getJSONObject(i);
					if (mkList.contains(data.getString("ID"))) {
						SearchItem item = new SearchItem();
						item.setID(data.getString("ID"));
						item.setName(data.getString("Name"));
						list.add(item);						
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}    	    	
    	}
    	return list;
    }
    
    public static List<SearchItem> getSearchItemList(String type) {
    	List<SearchItem> list = new ArrayList<SearchItem>();
    	try {
    		// type names an array under data.SearchItem, such as "Genre" or "MusicKind". If
    		// parsing fails partway, the items added before the failure are still returned.
    		JSONArray dataArray = sResponse.getJSONObject("data").getJSONObject("SearchItem").getJSONArray(type);			
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject data = dataArray.getJSONObject(i);
				SearchItem item = new SearchItem();
				item.setID(data.getString("ID"));
				item.setName(data.getString("Name"));
				
				// Only Genre entries carry WithMusicKind, and getSearchItemListByGenre later
				// filters on it. Reading it for any other type would throw and cut the list short.
				if ("Genre".equals(type)) {
					List<String> musicKindList = new ArrayList<String>();
					JSONArray jsonArray = data.getJSONArray("WithMusicKind");
					for (int j = 0; j < jsonArray.length(); j++) {
						musicKindList.add(jsonArray.getString(j));
					}
					item.setWithMusicKind(musicKindList);						
				}				
				
				list.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}    	
    	
    	return list;
    }
    
    /**
     * This is the only accessor that checks sResponse for null, and it returns null in that case.
     * A failure mid-loop returns an array of full length whose later slots are null.
     */
    public static MusicStoreItem [] getMusicStore() {
    	MusicStoreItem [] musicStoreArray = null;
    	if (sResponse != null) {
	    	try {
				JSONArray dataArray = sResponse.getJSONObject("data").getJSONArray("MusicStore");
				musicStoreArray = new MusicStoreItem[dataArray.length()];
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject data = dataArray.getJSONObject(i);
					MusicStoreItem item = new MusicStoreItem();
					item.setStoreID(data.getString("StoreID"));
					item.setStoreName(data.getString("StoreName"));
					musicStoreArray[i] = item;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}    	
    	}
    	
    	return musicStoreArray;
    }
    
    public static MemberIns [] getMemberIns() {
    	MemberIns [] insArray = null;
    	// Returning the memo skips sResponse entirely, so after the first success this works even
    	// if sResponse is null.
    	if (sInsArray != null) return sInsArray;
    	try {
    		JSONArray memberIns = sResponse.getJSONObject("data").getJSONArray("MemberIns");
    		insArray = new MemberIns[memberIns.length()];
    		for (int i = 0; i < memberIns.length(); i++) {
    			JSONObject ins = memberIns.getJSONObject(i);
    			MemberIns m = new MemberIns();
    			m.setID(ins.getString("ID"));
    			m.setName(ins.getString("Name"));
    			m.setImage(ins.getString("Image"));
    			insArray[i] = m;
    		}
    		// Reached only when every entry parsed. A partial array is still returned, but it is
    		// not memoized, so the next call parses again.
    		sInsArray = insArray;
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return insArray;
    }
    
    public static Country [] getCountry() {
    	Country [] countryArray = null;
    	try {
    		// Like getMusicStore, a parse failure returns the array with null slots after the
    		// failing index.
    		JSONArray countries = sResponse.getJSONObject("data").getJSONArray("Country");
    		countryArray = new Country[countries.length()];
    		for (int i = 0; i < countries.length(); i++) {
    			JSONObject country = countries.getJSONObject(i);
    			Country c = new Country();
    			c.setCountryID(country.getString("CountryID"));
    			c.setCountryName(country.getString("CountryName"));
    			countryArray[i] = c;
    		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
    	return countryArray;
    }
    
	@Override
	protected void addResponseToCache(JSONObject apiInput, JSONObject response) {
		// The language is part of the file name, so each language keeps its own cache file and
		// age. The response parameter is not used; what is written is left to saveToFile.
		String cachedFilename = mContext.getFilesDir().getAbsolutePath() + "/CodeList_" + getLanguage();
		saveToFile(cachedFilename);
	}
	
	@Override
	protected JSONObject loadResponseFromCache(JSONObject apiInput) {
		JSONObject response = null;
		String cachedFilename = mContext.getFilesDir().getAbsolutePath() + "/CodeList_" + getLanguage();
		File cachedFile = new File(cachedFilename);
		if (cachedFile.exists()) {
			// Example: a file written 23 hours ago (82,800,000 ms) is used. One written 25 hours
			// ago is used only when Utils.isNetworkReady is false, so a stale list still serves
			// offline.
			long timeSinceLastMod = System.currentTimeMillis() - cachedFile.lastModified();
			if (timeSinceLastMod < CACHE_EXPIRE_DURATION_MS || !Utils.isNetworkReady(mContext)) {
				response = loadFromFile(cachedFilename);			
				// Setting the static copy here lets the static accessors work when the network
				// call is skipped in favour of the cache.
				sResponse = response;
			}
		}
		
		return response;
	}
	
	/**
	 * Ignores the file's age, unlike loadResponseFromCache. true only means the file exists;
	 * sResponse can still end up null if loadFromFile returns null.
	 */
	public boolean loadFromCache() {
		boolean ret = true;
		String cachedFilename = mContext.getFilesDir().getAbsolutePath() + "/CodeList_" + getLanguage();
		File cachedFile = new File(cachedFilename);
		if (cachedFile.exists()) {
			JSONObject response = loadFromFile(cachedFilename);
			sResponse = response;
		} else {
			ret = false;
		}
		
		return ret;
	}
	
	@Override
	protected Map<String, String> getRequestProperty() {
        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("Accept-Language", getLanguage());
        requestMap.put("AppType", Utils.getAppType(mContext));
        requestMap.put("Content-Type", "application/json");    
		return requestMap;
	}	
	
    @Override
    protected void onPostExecute(JSONObject response) {
		super.onPostExecute(response);
		// Copies whatever the base class left in mResponse after super runs, including null, so a
		// failed fetch also replaces the shared copy.
		sResponse = mResponse;
    }

}
