/*
 * Caches the contact question types as JSON in shared preferences, using the get and save modes of
 * LocalSystemDataSetWork. onGet parses the cached JSON back into a list and onSave serializes the
 * data source's list into the cache; neither uses the database helper.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ContactQuestionType;
import com.milador.musicplayalong.common.appmodel.entity3.SystemSet;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class LocalContactQuestionTypeWork extends LocalSystemDataSetWork<List<ContactQuestionType>> {

    @Override
    protected List<ContactQuestionType> onGet(Context appContext, GartetorDBHelper dbHelper) throws Exception {
        SharedPrefManager sp = SharedPrefManager.shared();
        final String cache = sp.getContactQuestTypeCacheData();
        // A missing or empty cache string gives null, not an empty list.
        if(!TextUtils.isEmpty(cache)){
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            // The anonymous TypeToken subclass keeps the List<ContactQuestionType> element type at
            // runtime, so Gson builds ContactQuestionType objects instead of generic maps.
            TypeToken<List<ContactQuestionType>> typeToken = new TypeToken<List<ContactQuestionType>>(){};
            return gson.fromJson(cache, typeToken.getType());
        }else{
            return null;
        }
    }

    @Override
    protected List<ContactQuestionType> onSave(Context appContext, GartetorDBHelper dbHelper) throws Exception {
        SystemSet.PackedData dt = getDataSource();
        List<ContactQuestionType> contactTypes = dt.getDataList();
        SharedPrefManager sp = SharedPrefManager.shared();
        // A null list leaves the existing cache untouched and is returned as null; an empty list
        // is stored as an empty JSON array.
        if(contactTypes != null){
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            TypeToken<List<ContactQuestionType>> typeToken = new TypeToken<List<ContactQuestionType>>(){};
            String cache = gson.toJson(contactTypes, typeToken.getType());
            sp.setContactQuestTypeCacheData(cache);
        }
        return contactTypes;
    }

    @Override
    public void handleError(Context appContext, MusicPlayAlongAPIException apiException) {

    }

}
