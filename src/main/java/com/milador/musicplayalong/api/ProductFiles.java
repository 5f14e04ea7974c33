/*
 * Holds the api/Store/ProductFiles response for one product, either requested with a token and
 * product ID or reloaded from a saved file. Every getter reads a field of the response's data
 * object. When the response or the field is absent, a getter falls back to null, or to 440 for the
 * pitch. saveToFile strips the Zip entry before the base class writes the file, so a reloaded
 * instance has no zip value.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.MusicScoreMapping;
import com.milador.musicplayalong.Utils;
import com.milador.musicplayalong.music.Music;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductFiles  extends BaseApi {

	private static final boolean DEBUG = false;
	private static final String FUNCTION_NAME = "api/Store/ProductFiles";

	public static final String MODE_NORMAL = "1";
	public static final String MODE_SINGLE_INS = "2";
	
	public static final int CHANNEL_TYPE_MONO = 1;
	public static final int CHANNEL_TYPE_STEREO = 2;

	/**
	 * Removes Zip from the in-memory response as well, so getZip returns null afterwards.
	 * mResponse must be non-null here, since only JSONException is caught.
	 */
	@Override
	public void saveToFile(String fullPath) {
		try {
			mResponse.getJSONObject("data").remove("Zip");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.saveToFile(fullPath);
	}

	private String mProductID;
	private String mToken;

	/**
	 * Leaves mContext, mToken and mProductID null, and sets the status to SUCCESS only when the
	 * file parses.
	 */
	public ProductFiles(String fullPath) {
		mResponse = loadFromFile(fullPath);
		if (mResponse != null) {
			mStatus = SUCCESS;
		}
	}
	
	public ProductFiles(Context context, String token, String productID) {
		this.mContext = context;
		this.mToken = token;
		this.mProductID = productID;
		this.mFunctionName = FUNCTION_NAME;
	}
	
	public String getMode() {
		if (mResponse == null)
			return null;
		return getJSONObjectString("Mode");
	}
	
	public String getMix() {
		if (mResponse == null)
			return null;
		return getJSONObjectString("Mix");
	}
	
	/**
	 * If an entry lacks a field, the loop stops and later slots stay null. For example, with three
	 * entries and the second missing Sort, slot 0 is complete, slot 1 has only InsID and InsImage,
	 * and slot 2 is null.
	 */
	public MusicScoreMapping[] getMusicScoreMapping() {
		MusicScoreMapping[] result = null;
		if (mResponse != null) {
			try {
				JSONObject data = mResponse.getJSONObject("data");
				JSONArray array = data.getJSONArray("ScoreMapping");
				result = new MusicScoreMapping[array.length()];
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					result[i] = new MusicScoreMapping();
					result[i].setInsID(obj.getString("InsID"));
					result[i].setInsImage(obj.getString("InsImage"));
					result[i].setSort(obj.getInt("Sort"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns 440 when there is no response, or when Pitch is missing or not numeric.
	 */
	public int getPitch() {
		int result = 440;
		if (mResponse == null)
			return result;
		try {
			JSONObject data = mResponse.getJSONObject("data");
			result = data.getInt("Pitch");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public String getCover() {
		if (mResponse == null)
			return null;
		return getJSONObjectString("Cover");
	}

	public String getTitle() {
		if (mResponse == null)
			return null;
		return getJSONObjectString("Title");
	}

	public String getZip() {
		if (mResponse == null)
			return null;
		return getJSONObjectString("Zip");
	}

	public String getProductID() {
		if (mResponse == null)
			return null;
		return getJSONObjectString("ProductID");
	}

	public String getSecond() {
		if (mResponse == null)
			return null;
		return getJSONObjectString("Second");
	}

	/**
	 * A missing field leaves a partly filled array, as in getMusicScoreMapping. Keys are
	 * case-sensitive, and the file key is mp3File.
	 */
	public Music[] getMusicMP3() {
		Music[] result = null;
		if (mResponse != null) {
			try {
				JSONObject data = mResponse.getJSONObject("data");
				JSONArray array = data.getJSONArray("MusicMP3");
				result = new Music[array.length()];
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					result[i] = new Music();
					result[i].setInsID(obj.getString("InsID"));
					result[i].setInsName(obj.getString("InsName"));
					result[i].setInsImage(obj.getString("InsImage"));
					result[i].setVolume(obj.getInt("Volume"));
					result[i].setPanport(obj.getInt("Panport"));
					result[i].setChannel(obj.getInt("Channel"));
					result[i].setMp3File(obj.getString("mp3File"));
					result[i].setSort(obj.getInt("Sort"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * One Image string per MusicScore entry, in response order.
	 */
	public String[] getMusicScore() {
		String[] result = null;
		if (mResponse != null) {
			try {
				JSONObject data = mResponse.getJSONObject("data");
				JSONArray array = data.getJSONArray("MusicScore");
				result = new String[array.length()];
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					result[i] = obj.getString("Image");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Callers must check mResponse first; returns null when data or the key is missing.
	 */
	private String getJSONObjectString(String key) {
		String result = null;
		try {
			JSONObject data = mResponse.getJSONObject("data");
			result = data.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * For a file-loaded instance mProductID is null, and JSONObject.put with a null value leaves
	 * the key out.
	 */
	@Override
	protected JSONObject getApiInput() {
		JSONObject result = new JSONObject();
		try {
			result.put("ProductID", this.mProductID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sends the access token given at construction, along with language, app type and the JSON
	 * content type.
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
