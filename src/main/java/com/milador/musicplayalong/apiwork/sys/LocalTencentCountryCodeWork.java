/*
 * Caches the country code list as JSON in shared preferences: onGet parses the cached string with
 * Gson and onSave serializes the data source's list into it. Mode selection and data source setup
 * come from LocalSystemDataSetWork.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.SystemSet;
import com.milador.musicplayalong.common.appmodel.entity3.TencentCountryCode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class LocalTencentCountryCodeWork extends LocalSystemDataSetWork<List<TencentCountryCode>> {

    @Override
    public void handleError(Context appContext, MusicPlayAlongAPIException apiException) {

    }

    @Override
    protected List<TencentCountryCode> onGet(Context appContext, GartetorDBHelper dbHelper) throws Exception {
        SharedPrefManager sp = SharedPrefManager.shared();
        String cache = sp.getTencentCountryCodeCacheData();
        // A missing or empty string returns null; a saved empty list comes back as an empty list,
        // since Gson stores it as "[]".
        if(TextUtils.isEmpty(cache)){
            return null;
        }

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        // The anonymous TypeToken subclass carries the full generic type, so Gson creates
        // TencentCountryCode elements rather than maps.
        TypeToken<List<TencentCountryCode>> typeToken = new TypeToken<List<TencentCountryCode>>(){};
        return gson.fromJson(cache, typeToken.getType());
    }

    @Override
    protected List<TencentCountryCode> onSave(Context appContext, GartetorDBHelper dbHelper) throws Exception {
        SystemSet.PackedData dt = getDataSource();
        List<TencentCountryCode> dataList = dt.getDataList();
        // A null list returns before any write, leaving the previous cache in place.
        if(dataList == null){
            return null;
        }

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        TypeToken<List<TencentCountryCode>> typeToken = new TypeToken<List<TencentCountryCode>>(){};
        String cache = gson.toJson(dataList, typeToken.getType());
        SharedPrefManager sp = SharedPrefManager.shared();
        sp.setTencentCountryCodeCacheData(cache);
        return dataList;
    }

}
