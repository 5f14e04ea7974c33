/*
 * Collects the keywords shown on a search screen: popular keywords from an ORM-mapped table, and
 * recent searches read straight from SQLite. onExecuted calls listPoplar, which falls back to a
 * blocking API request when the popular table is empty. It then calls listHistory on the writable
 * database. Either array can be null, and the two lookups do not depend on each other.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.DisplayKeywords;
import com.milador.musicplayalong.common.appmodel.entity3.PackedKeyword;
import com.milador.musicplayalong.common.appmodel.entity3.PoplarKeyword;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.List;

public class GetKeywordsWork implements DatabaseExecutionHandler<DisplayKeywords> {

	/*
	 * (non-Javadoc)
	 * @see com.milador.lib.model.DatabaseExecutionHandler#preExecute(android.content.Context, com.milador.lib.model.database.LocalDataExecutor)
	 */
	@Override
	public void preExecute(Context context, LocalDataExecutor localDataExecutor)
			throws Exception {

	}

	/*
	 * (non-Javadoc)
	 * @see com.milador.lib.model.DatabaseExecutionHandler#onExecuted(android.content.Context, com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper)
	 */
	@Override
	public DisplayKeywords onExecuted(Context context,
			OrmLiteSqliteOpenHelper helper) throws Exception {
		DisplayKeywords keywords = new DisplayKeywords();
		
		GartetorDBHelper dbHelper = (GartetorDBHelper)helper;
		
		RuntimeExceptionDao<PoplarKeyword, Integer> poplarDao =
				dbHelper.getRuntimeExceptionDao(PoplarKeyword.class);
		// The popular list is filled first, so it may wait on a network request before history is
		// read.
		String[] contents = listPoplar(context, poplarDao);
		keywords.setPoplar(contents);
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String[] histories = listHistory(db);
	    keywords.setHistory(histories);
		
		return keywords;
	}
	
	/**
	 * 查詢熱門關鍵字(若無則更新關鍵字後到取資料庫){@link PoplarKeyword}
	 * @param context {@link Context}
	 * @param poplarDao {@link RuntimeExceptionDao}
	 * @return {@link String}[]
	 */
	public String[] listPoplar(Context context, RuntimeExceptionDao<PoplarKeyword, Integer> poplarDao) {
		// Stays null when the table is empty and the refresh yields nothing, so callers must
		// handle a null array.
		String[] contents = null;
		List<PoplarKeyword> pKeywords = poplarDao.queryForAll();
		if (null != pKeywords && !pKeywords.isEmpty()) {
			contents = new String[pKeywords.size()];
			for (int i=0; i<contents.length; i++) {
				contents[i] = pKeywords.get(i).getKeyword();
			}
		} else {
			// 更新關鍵字庫
			MiladorAPIExecutor aExecutor = ExecutorUtils.apiExecutor(context.getApplicationContext(),
																	 com.milador.musicplayalong.R.string.api_sys_popular_keywords);
			aExecutor.setExecutionHandler(new PoplarKeywordWork());
			PackedKeyword packedKeyword = null;
			try {
				// Any exception is printed and treated like an empty response, so no rows are read
				// back.
				packedKeyword = (PackedKeyword)aExecutor.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (null != packedKeyword) {
				// Reads the table again instead of using packedKeyword's contents, so the result
				// is whatever rows exist after the request.
				pKeywords = poplarDao.queryForAll();
				if (null != pKeywords && !pKeywords.isEmpty()) {
					contents = new String[pKeywords.size()];
					for (int i=0; i<contents.length; i++) {
						contents[i] = pKeywords.get(i).getKeyword();
					}
				}
			}
		}
		
		return contents;
	}
	
	/**
	 * 最後搜尋歷史紀錄
	 * @param db {@link SQLiteDatabase}
	 * @return {@link String}[]
	 */
	public String[] listHistory(SQLiteDatabase db) {
		String[] histories = null;
	    // A null or closed database gives null, not an empty array.
	    if (null != db && db.isOpen()) {
	    	db.beginTransaction();
			// Returns the newest entries first by rowid, limited to nine rows; with four stored
			// searches the array has length four.
			Cursor cursor = db.query(
								"searched_keywords",
								new String[]{"srch_keyword"},
								null, null, null, null,
								" rowid DESC ", " 9 ");
			histories = new String[cursor.getCount()];
			cursor.moveToFirst();
			for(int i=0; i<histories.length; i++) {
				histories[i] = cursor.getString(cursor.getColumnIndexOrThrow("srch_keyword"));
				// Stops early if the cursor runs out before the array is full.
				if (!cursor.moveToNext())
					break;
			}
	    	cursor.close();
	    	db.endTransaction();
	    }
	    
	    return histories;
	}

	/*
	 * (non-Javadoc)
	 * @see com.milador.lib.model.DatabaseExecutionHandler#handleError(android.content.Context, com.milador.lib.model.api.MusicPlayAlongAPIException)
	 */
	@Override
	public void handleError(Context context, MusicPlayAlongAPIException de) {

	}

}
