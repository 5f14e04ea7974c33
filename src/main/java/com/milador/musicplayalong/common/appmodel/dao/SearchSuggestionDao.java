/*
 * Holds a context and creates instances only through obtain. insertSuggestions asks
 * GartetorDBHelper for a writable database when that context is non-null, then checks that the
 * database is open and not read-only. Each method returns 0 or null.
 */
package com.milador.musicplayalong.common.appmodel.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;

public class SearchSuggestionDao {
	private Context context;

	private SearchSuggestionDao(Context appCtx){
		this.context  = appCtx;
	}
	
	/**
	 * Package-private factory that builds a new instance on every call instead of sharing one.
	 */
	static final SearchSuggestionDao obtain(Context appCtx){
		return new SearchSuggestionDao(appCtx);
	}

	public int insertSuggestions(String[] suggestion){
		if(context != null){
			GartetorDBHelper helper  = GartetorDBHelper.getDatabaseHelper(context);
			SQLiteDatabase db = helper.getWritableDatabase();
			if(db.isOpen() && !db.isReadOnly()){

			}
		}
		return 0;
	}

	public Cursor querySuggestions(String keyword){
		return null;
	}
	
	public int dropSuggestions(){
		return 0;
	}
}
