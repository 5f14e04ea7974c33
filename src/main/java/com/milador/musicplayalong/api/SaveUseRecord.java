/*
 * Uploads usage records to api/UseRecord/SaveUseRecord under the member's access token, sending
 * them all as one RecordList array.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.UseRecord;
import com.milador.musicplayalong.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveUseRecord  extends BaseApi {

	private static final boolean DEBUG = false;
	private static final String FUNCTION_NAME = "api/UseRecord/SaveUseRecord";

	private String mToken;
	private ArrayList<UseRecord> mRecordList;

	public SaveUseRecord(Context context, String token, ArrayList<UseRecord> records) {
		this.mContext = context;
		this.mToken = token;
		this.mRecordList = records;

		this.mFunctionName = FUNCTION_NAME;
	}

	/**
	 * Each record becomes {Type, Action, Value, Date}, in list order. An empty list sends an empty
	 * array, while a null list throws NullPointerException, which is not caught.
	 */
	@Override
	protected JSONObject getApiInput() {
		JSONObject result = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			for (UseRecord item : mRecordList) {
				JSONObject obj = new JSONObject();
				obj.put("Type", item.getType());
				obj.put("Action", item.getAction());
				obj.put("Value", item.getValue());
				obj.put("Date", item.getDate());
				array.put(obj);
			}

			// If any earlier put throws, this line is skipped and the returned object has no
			// RecordList.
			result.put("RecordList", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Carries the token supplied to the constructor.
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
