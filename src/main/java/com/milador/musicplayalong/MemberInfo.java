/*
 * Wraps a member record held as a JSON object and reads its fields by key on each call. Every
 * string getter goes through getData and the one int getter through getIntData. Each helper
 * catches the JSONException, prints its stack trace and falls back to null or 9999 instead of
 * throwing. getJSONObject hands back the same object the constructor received.
 */
package com.milador.musicplayalong;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberInfo {
    public static final String COUNTRY_ID_TAIWAN        = "TW";
    public static final String COUNTRY_ID_HONGKONG      = "HK";
    public static final String COUNTRY_ID_CHINA         = "CN";
    
    public static final String LOGIN_TYPE_EMAIL         = "1";
    public static final String LOGIN_TYPE_FACEBOOK      = "2";
    public static final String LOGIN_TYPE_WEIBO         = "3";
    public static final String LOGIN_TYPE_TENCENT       = "4";

    private JSONObject mData;

    
    public MemberInfo(JSONObject data) {
        mData = data;
    }
    
    public JSONObject getJSONObject() {
        return mData;
    }

    public String getEmail() {
        return getData("Email");
    }

    public String getCountryID() {
        return getData("CountryID");
    }

    public String getCountryName() {
        return getData("CountryName");
    }

    public String getLoginType() {
        return getData("LoginType");
    }

    public String getImage() {
        return getData("Image");
    }

    public String getName() {
        return getData("Name");
    }

    public String getTokenID() {
        return getData("TokenID");
    }

    public String getPrimaryIns() {
        // Reads the "InsForMember" key, not a key matching the method name.
        return getData("InsForMember");
    }

    public int getNota() {
        return getIntData("Nota");
    }

    private String getData(String key) {
        // Stays null when getString throws, so callers must allow a null result for any field.
        String data = null;
        
        try {
            data = mData.getString(key);
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return data;
    }
    
    private int getIntData(String key) {
        // Returned when "Nota" is absent or can't be read as an int, so callers can't tell it
        // apart from a stored 9999.
        int data = 9999;
        
        try {
            data = mData.getInt(key);
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
            
        
        return data;
    }
}
