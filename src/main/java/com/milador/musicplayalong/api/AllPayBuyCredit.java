/*
 * Posts an IAP type with the access token to the credit-purchase endpoint and wraps the "data"
 * object of the response as a ShowAllPayBuyCredit. Private helpers read single string or int
 * fields from that same object.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.musicplayalong.ShowAllPayBuyCredit;
import com.milador.musicplayalong.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AllPayBuyCredit extends BaseApi {
    private static final boolean DEBUG = false;

    private static final String FUNCTION_NAME = "api/AllPay/BuyCredit";

    private String mToken;
    private String mIAPType;
    
    public AllPayBuyCredit(Context context, String token, String IAPType) {
        mContext = context;
        mToken = token;
        mIAPType = IAPType;
        mFunctionName = FUNCTION_NAME;
    }

    /**
     * Returns null when "data" is absent or not an object, because the JSONException is only
     * logged.
     */
    public ShowAllPayBuyCredit getShowAllPayBuyCredit() {
    	ShowAllPayBuyCredit result = null;
    	try {
			result = new ShowAllPayBuyCredit(mResponse.getJSONObject("data"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return result;
    }
    
    /**
     * Null when there is no response or when the key is missing from "data".
     */
    private String getData(String key) {
        if (mResponse == null) return null;

        String value = null;
        try {
            JSONObject object = mResponse.getJSONObject("data");
            value = object.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }
    
    /**
     * Returns 999 both when there is no response and when the key is missing or not convertible to
     * an int.
     */
    private int getDataInt(String key) {
        if (mResponse == null) return 999;

        int value = 999;
        try {
            JSONObject object = mResponse.getJSONObject("data");
            value = object.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }

    @Override
    protected JSONObject getApiInput() {
        JSONObject input = new JSONObject();
        try {
        	// The purchase type is the only body field; the user is identified by the AccessToken
        	// header.
        	input.put("IAPType", mIAPType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return input;
    }

    @Override
    protected Map<String, String> getRequestProperty() {
        Map<String, String> hash = new HashMap<String, String>();

        hash.put("Accept-Language", getLanguage());
        hash.put("AccessToken", mToken);
        hash.put("AppType", Utils.getAppType(mContext));
        hash.put("Content-Type", "application/json");

        return hash;
    }
}
