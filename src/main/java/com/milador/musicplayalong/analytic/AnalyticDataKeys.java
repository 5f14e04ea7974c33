/*
 * Builds the string map of analytics context data for one event. A Builder made by create() first
 * puts in the stored user id under the member key, but only when one is stored. Chained setters
 * then add the banner, product and keyword entries, and getDataKeys hands back the map being
 * filled.
 */
package com.milador.musicplayalong.analytic;

import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.SharedPrefManager;

import java.util.HashMap;

public class AnalyticDataKeys {

    private static final String KEY_BANNERNAME="BannerName";
    private static final String KEY_PRODUCTID="ProductID";
    private static final String KEY_KEYWORD="Keyword";
    private static final String KEY_MEMBER_INFO="MemberNo";

    public static class Builder{
        private HashMap<String,String> mContextData;
        /**
         * The private constructor means create() is the only way to get a builder, and the user id
         * is read at that moment.
         */
        private Builder(){
            mContextData = new HashMap<>();
            String member = SharedPrefManager.shared(GartetorApplication.getApp()).getUserId();
            // When no user id is stored, the member key is left out of the map entirely instead of
            // being stored with a null value.
            if (member != null){
                mContextData.put(KEY_MEMBER_INFO,member);
            }
        }

        public static Builder create(){
            return new Builder();
        }

        public Builder setBannerName(String bannerName){
            // Each setter overwrites any earlier value under its key, and a null argument is
            // stored as a null value, which HashMap allows.
            mContextData.put(KEY_BANNERNAME,bannerName);
            return this;
        }
        public Builder setProductID(String productID){
            mContextData.put(KEY_PRODUCTID,productID);
            return this;
        }
        public Builder setKeyword(String keyword){
            mContextData.put(KEY_KEYWORD,keyword);
            return this;
        }
        /**
         * This returns the builder's own map, not a copy, so calling a setter afterwards changes a
         * map that was already handed out.
         */
        public HashMap<String,String> getDataKeys(){
            return mContextData;
        }
    }
}
